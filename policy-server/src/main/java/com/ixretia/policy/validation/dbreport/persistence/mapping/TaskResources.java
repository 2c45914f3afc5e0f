package com.ixretia.policy.validation.dbreport.persistence.mapping;

/** Resources used during task verification.
 *  
 */
public class TaskResources extends AbstractUsedResources {
    
    /**
     * Compared and hashed through ValidationExecution, which inherits id-based equals and hashCode
     * from AbstractBaseEntity.
     */
    private ValidationExecution validationExecution;            // FK to validation execution

    /** Gets value of the validation execution
     * @return the validation execution
     */
    public ValidationExecution getValidationExecution() {
        return validationExecution;
    }
    
    /**
     * @param validationExecution the validationExecution to set
     */
    public void setValidationExecution(ValidationExecution validationExecution) {
        this.validationExecution = validationExecution;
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
        
        // An unsaved execution hashes to 0. One with id 42 adds 42, giving result = 31 * base +
        // 42.
        result = prime * result + ((validationExecution == null) ? 0 : validationExecution.hashCode());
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
        TaskResources other = (TaskResources) obj;
        
        // equal ids are enough
        if(this.equalsById(other))
            return true;
        
        // Two unsaved executions compare equal here, because AbstractBaseEntity.equals accepts
        // same-class entities without ids.
        if (validationExecution == null) {
            if (other.validationExecution != null)
                return false;
        } else if (!validationExecution.equals(other.validationExecution))
            return false;
        return true;
    }
    
    public Object getIdentifierKey(final Integer identifier) {
        // 1: execution uuid, 9: execution, 3: resource url
        if (identifier.intValue() == KEY_VALIDATION_EXECUTION && this.getValidationExecution() != null) {
            // getUuid assigns a fresh uuid when the execution has none, so this read can change
            // the execution.
            return this.getValidationExecution().getUuid();
        } else if (identifier.intValue() == PRIMARY_KEY_VALIDATION_EXECUTION) {
            return this.getValidationExecution();
        } else if (identifier.intValue() == KEY_RESOURCES && this.getResource() != null) {
            return this.getResource().getResourceUrl();
        }

        // Also reached when the execution or resource needed for the key is missing. A null
        // identifier throws earlier.
        return null;
    }
    
    public Class getEntityClass() {
        return TaskResources.class;
    }
}
