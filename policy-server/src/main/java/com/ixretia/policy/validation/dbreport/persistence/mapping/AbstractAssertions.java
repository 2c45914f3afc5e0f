package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.validation.AssertionResult;

/**
 * Base entity for stored assertion outcomes. Subclasses decide how the stored data turns into an
 * AssertionResult.
 */
public abstract class AbstractAssertions extends AbstractBaseEntity {

    private Long tpId; // FK to TP to which this assertion belongs

    private Long assertionDefId; // FK to assertion_definition

    private String assertionInstId; // ID of the assertion instance

    /**
     * Primitive int, so an unset severity reads as 0, never null.
     */
    private int severity; // severity of the assertion

    /** When the assertion fails, whether the assertion failed as
     * an "Error" (false) or "Warning" (true).
     * */
    private Boolean optionality = false;

    private String name;

    private ValidationExecution validationExecution; // FK to validation_execution

    private ValidationResult validationResult; // FK to DB artifact

    private Resources assertionDefResource; // FK to resources table (for showing resource name)

    private Resources tpResource; // FK to resources table (for showing resource name)

    /** Gets value of foreign key to assertion definition table
     * @return the assertionDefId
     */
    public Long getAssertionDefId() {
        return assertionDefId;
    }

    /** Sets value of foreign key to assertion definition table
     * @param assertionDefId the assertionDefId to set
     */
    public void setAssertionDefId(Long assertionDefId) {
        this.assertionDefId = assertionDefId;
    }

    /**
     * @return the assertionInstId
     */
    public String getAssertionInstId() {
        return assertionInstId;
    }


    /**
     * @param assertionInstId the assertionInstId to set
     */
    public void setAssertionInstId(String assertionInstId) {
        this.assertionInstId = assertionInstId;
    }


    /**
     * @return the assertionDefResource
     */
    public Resources getAssertionDefResource() {
        return assertionDefResource;
    }


    /**
     * @param assertionDefResource the assertionDefResource to set
     */
    public void setAssertionDefResource(Resources assertionDefResource) {
        this.assertionDefResource = assertionDefResource;
    }


    /** Name of the assertion.
     * @return the name loaded from DB
     */
    public String getName() {
        return name;
    }


    /** Name of the assertion
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }


    /** Optionality is backed up in this entity
     * @return the optionality
     */
    public Boolean getOptionality() {
        return optionality;
    }


    /**
     * @param optionality the optionality to set
     */
    public void setOptionality(Boolean optionality) {
        // Accepts null, which replaces the false default.
        this.optionality = optionality;
    }


    /** Severity of the assertion.
     * @return the severity
     */
    public int getSeverity() {
        return severity;
    }


    /**
     * @param severity the severity to set
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }


    /** Gets value of foreign key to TestedProperty table.
     * @return the tpId
     */
    public Long getTpId() {
        return tpId;
    }


    /** Sets value of foreign key to TestedProperty table.
     * @param tpId the tpId to set
     */
    public void setTpId(Long tpId) {
        this.tpId = tpId;
    }


    /**
     * @return the tpResource
     */
    public Resources getTpResource() {
        return tpResource;
    }


    /**
     * @param tpResource the tpResource to set
     */
    public void setTpResource(Resources tpResource) {
        this.tpResource = tpResource;
    }


    /** Gets foreign key to ValidationExecution table
     * @return Foreign key to validation execution table
     */
    public ValidationExecution getValidationExecution() {
        return validationExecution;
    }


    /** Sets value of foreign key to ValidationExecution table
     * @param validationExecution validationExecution foreign key
     */
    public void setValidationExecution(ValidationExecution validationExecution) {
        this.validationExecution = validationExecution;
    }


    /**
     * @return Foreign key to validation result table
     */
    public ValidationResult getValidationResult() {
        return validationResult;
    }


    /**
     * @param validationResult
     */
    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.ixretia.policy.db.mapping.Entity#getEntityClass()
     */
    public Class getEntityClass() {
        // Returns the concrete subclass at runtime, never AbstractAssertions itself.
        return this.getClass();
    }


    /*
     * (non-Javadoc)
     *
     * @see com.ixretia.policy.db.mapping.Entity#getIdentifierKey(java.lang.Integer)
     */
    public Object getIdentifierKey(Integer identifier) {
        // 1: execution uuid, 9: execution, 2: result uuid, 6: tested property id, 4: assertion definition id
        if (identifier.intValue() == KEY_VALIDATION_EXECUTION && this.getValidationExecution() != null) {
            // Only an existing execution yields its uuid. With no execution, this key falls
            // through to the later checks and normally ends at null.
            return this.getValidationExecution().getUuid();
        } else if (identifier.intValue() == PRIMARY_KEY_VALIDATION_EXECUTION) {
            // This key returns the execution object itself, not its uuid, and it may be null.
            return this.getValidationExecution();
        } else if (identifier.intValue() == KEY_VALIDATION_RESULT && this.getValidationResult() != null) {
            return this.getValidationResult().getUuid();
        } else if (identifier.intValue() == KEY_TP_ID) {
            return this.getTpId();
        } else if (identifier.intValue() == KEY_ASSERTION_DEF_ID) {
            return this.getAssertionDefId();
        }

        // Any identifier that matches no branch gets null. A null identifier is rejected earlier,
        // since intValue() throws NullPointerException.
        return null;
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
        
        // Uses the same four fields as equals, in a fixed order. If super.hashCode() is 1,
        // assertionDefId is 5 and the rest are null, the steps give 36, 1116, 34596 and 1072476.
        result = prime * result + ((assertionDefId == null) ? 0 : assertionDefId.hashCode());
        result = prime * result + ((tpId == null) ? 0 : tpId.hashCode());
        result = prime * result + ((validationExecution == null) ? 0 : validationExecution.hashCode());
        result = prime * result + ((validationResult == null) ? 0 : validationResult.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This cast relies on super.equals having already rejected objects that are not
        // AbstractAssertions.
        AbstractAssertions other = (AbstractAssertions) obj;

        // equal ids are enough
        if(this.equalsById(other))
            return true;
        
        // A null field matches only another null field. Name, severity, optionality, instance id
        // and resources play no part in equality.
        if (assertionDefId == null) {
            if (other.assertionDefId != null)
                return false;
        } else if (!assertionDefId.equals(other.assertionDefId))
            return false;
        if (tpId == null) {
            if (other.tpId != null)
                return false;
        } else if (!tpId.equals(other.tpId))
            return false;
        if (validationExecution == null) {
            if (other.validationExecution != null)
                return false;
        } else if (!validationExecution.equals(other.validationExecution))
            return false;
        if (validationResult == null) {
            if (other.validationResult != null)
                return false;
        } else if (!validationResult.equals(other.validationResult))
            return false;
        return true;
    }

    /** Returns assertion result based on implementation type.
     * @return the assertion result
     */
    public abstract AssertionResult getAssertionResult();
}
