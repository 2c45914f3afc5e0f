package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.validation.AssertionResult;

import java.sql.Clob;

/** Class representing failed assertions.
 * 
 */
public class ErrorAssertions extends AbstractAssertions  {

    
    private String subcodeNs; // nsUri of error element taken from a fault

    private String subcodeLocal; // local/subcode name of error element taken from fault

    private Clob errorHint; // hint element taken from a fault

    /**
     * Kept apart from errorDocumentResource. Setting one does not update the other.
     */
    private Long errorDocument; // errordocumentResource from a fault

    private String errorXptr; // xpath info that locates error , from a fault

    private Integer errorLine; // element error line element taken from a fault

    private Integer errorColumn; // element error column taken from a fault

    private Resources errorDocumentResource; // reference to the erroneous resource (from the resources table)  

    /**
     * Its presence alone makes getAssertionResult report a fatal error.
     */
    private ErrorStackTrace errorStackTrace;      

    /** Gets the error column
     * @return the errorColumn
     */
    public Integer getErrorColumn() {
        return errorColumn;
    }

    /** Sets the error column
     * @param errorColumn the errorColumn to set
     */
    public void setErrorColumn(Integer errorColumn) {
        this.errorColumn = errorColumn;
    }

    /** Gets value of foreign key to error document resource table
     * @return the errorDocument
     */
    public Long getErrorDocument() {
        return errorDocument;
    }

    /** Sets value of foreign key to error document from Resource table
     * @param errorDocument the errorDocument to set
     */
    public void setErrorDocument(Long errorDocument) {
        this.errorDocument = errorDocument;
    }

    /** Gets value of foreign key to error document Resource table
     * @return the errorDocumentResource
     */
    public Resources getErrorDocumentResource() {
        return errorDocumentResource;
    }

    /** Sets foreign key to the error document Resources table
     * @param errorDocumentResource the errorDocumentResource to set
     */
    public void setErrorDocumentResource(Resources errorDocumentResource) {
        this.errorDocumentResource = errorDocumentResource;
    }

    /** Gets error hint text from an exception
     * @return the errorHint
     */
    public Clob getErrorHint() {
        return errorHint;
    }

    /** Sets hint to explain an exception
     * @param errorHint the errorHint to set
     */
    public void setErrorHint(Clob errorHint) {
        this.errorHint = errorHint;
    }

    /** Gets the error line
     * @return the errorLine
     */
    public Integer getErrorLine() {
        return errorLine;
    }

    /** Sets the error line
     * @param errorLine the errorLine to set
     */
    public void setErrorLine(Integer errorLine) {
        this.errorLine = errorLine;
    }

    /** Gets the error xpointer
     * @return the errorXptr
     */
    public String getErrorXptr() {
        return errorXptr;
    }

    /** Sets value of the error x pointer.
     * @param errorXptr the errorXptr to set
     */
    public void setErrorXptr(String errorXptr) {
        this.errorXptr = errorXptr;
    }

    /** Gets local name of the error subcode
     * @return the subcodeLocal
     */
    public String getSubcodeLocal() {
        return subcodeLocal;
    }

    /** Sets value of local error code
     * @param subcodeLocal the subcodeLocal to set
     */
    public void setSubcodeLocal(String subcodeLocal) {
        this.subcodeLocal = subcodeLocal;
    }

    /** Gets the namespace associated to error subcode
     * @return the subcodeNs
     */
    public String getSubcodeNs() {
        return subcodeNs;
    }

    /** Sets the namespace associated to error subcode 
     * @param subcodeNs the subcodeNs to set
     */
    public void setSubcodeNs(String subcodeNs) {
        this.subcodeNs = subcodeNs;
    }

    /**
     * @return the errorStackTrace
     */
    public ErrorStackTrace getErrorStackTrace() {
        return errorStackTrace;
    }


    /**
     * @param errorStackTrace the errorStackTrace to set
     */
    public void setErrorStackTrace(ErrorStackTrace errorStackTrace) {
        this.errorStackTrace = errorStackTrace;
    }
    
    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#getAssertionResult()
     */
    @Override
    public AssertionResult getAssertionResult() {
        // A stack trace outranks optionality, so an optional assertion with a stack trace is still
        // a fatal error.
        if(this.errorStackTrace != null)
            return AssertionResult.RESULT_FATAL_ERROR;

    	// A null optionality counts as mandatory, so it gives not compliant rather than a warning.
    	Boolean optionality = this.getOptionality();
    	if(optionality != null && optionality) {
    	    return AssertionResult.RESULT_WARNING;
    	}
    	return AssertionResult.RESULT_NOT_COMPLIANT;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        
        // constant offset distinguishing error assertions
        result = prime * result + 100;
        // With a base hash of 7 this gives 7 * 31 + 100 = 317, while OkAssertions gives 417 for
        // the same base. Overflow wraps silently.
        return result;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The error fields (subcode, hint, document, position, stack trace) take no part in
        // equality. Only the inherited checks decide.
        if (!super.equals(obj))
            return false;
        
        return true;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#getEntityClass()
     */
    @Override
    public Class getEntityClass() {
        return ErrorAssertions.class;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#getIdentifierKey(java.lang.Integer)
     */
    @Override
    public Object getIdentifierKey(Integer identifier) {
        // same keys as the parent, plus 5: error document
        if (identifier.intValue() == KEY_VALIDATION_EXECUTION && this.getValidationExecution() != null) {
            // Reading the uuid assigns and stores a new one when the execution has none yet.
            return this.getValidationExecution().getUuid();
        } else if (identifier.intValue() == PRIMARY_KEY_VALIDATION_EXECUTION) {
            // Returns the execution entity itself, which may be null.
            return this.getValidationExecution();
        } else if (identifier.intValue() == KEY_VALIDATION_RESULT && this.getValidationResult() != null) {
            return this.getValidationResult().getUuid();
        } else if (identifier.intValue() == KEY_TP_ID) {
            return this.getTpId();
        } else if (identifier.intValue() == KEY_ASSERTION_DEF_ID) {
            return this.getAssertionDefId();
        } else if (identifier.intValue() == KEY_ERROR_DOCUMENT) {
            // The plain foreign-key value, not errorDocumentResource. It is null when no document
            // was recorded.
            return this.getErrorDocument();
        }
        // Reached for unknown key types and when the object needed for a key is missing. A null
        // identifier fails earlier with a NullPointerException from intValue().
        return null;
    }

}
