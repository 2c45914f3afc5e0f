package com.ixretia.policy.validation.dbreport.persistence.mapping;

/** Resources used during validation of a result.
 *  
 */
public class ValidatedResources extends AbstractUsedResources {
    
    /**
     * For records that equalsById does not settle, ValidationResult's own equals and hashCode
     * decide.
     */
    private ValidationResult validationResult;            // FK to validation result

    /** Gets value of the validation result
     * @return the validation result
     */
    public ValidationResult getValidationResult() {
        return validationResult;
    }
    
    /**
     * @param validationResult the validationResult to set
     */
    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        
        // entities with an id are hashed by id only
        if(this.isIdSet())
            return result;
        
        // A null result adds 0. With a base hash of 7 this gives 7 * 31 + 0 = 217.
        result = prime * result + ((validationResult == null) ? 0 : validationResult.hashCode());
        return result;
    }
    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractUsedResources#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        ValidatedResources other = (ValidatedResources) obj;
        
        // equal ids are enough
        if(this.equalsById(other))
            return true;
        
        // Null results on both sides count as equal.
        ValidationResult otherValidationResult = other.getValidationResult();
        if (validationResult == null) {
            if (otherValidationResult != null)
                return false;
        } else if (!validationResult.equals(otherValidationResult))
            return false;
        return true;
    }
    
    /**
     * Unlike TaskResources, there is no key that returns the owning entity itself. Only the result
     * uuid and the resource URL are answered, and anything else gives null.
     */
    public Object getIdentifierKey(final Integer identifier) {
        // 2: result uuid, 3: resource url
        if (identifier.intValue() == KEY_VALIDATION_RESULT && this.getValidationResult() != null) {
            return this.getValidationResult().getUuid();
        } else if (identifier.intValue() == KEY_RESOURCES && this.getResource() != null) {
            return this.getResource().getResourceUrl();
        }

        return null;
    }
    
    public Class getEntityClass() {
        return ValidatedResources.class;
    }
}
