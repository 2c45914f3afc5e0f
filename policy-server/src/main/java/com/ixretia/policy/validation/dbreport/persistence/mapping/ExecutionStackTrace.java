/*
 * Stores the stack trace text of one validation execution as a CLOB, identified by the execution's
 * numeric id. It mirrors ErrorStackTrace, but the key is an execution id instead of an assertion
 * id. equals and hashCode use the id together with the Clob. Both the string primary key and
 * getIdentifierKey return that id.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

import java.sql.Clob;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** Records error stack trace of a validation execution in the DB.
 * 
 */
public class ExecutionStackTrace implements Entity{

    /**
     * Id of the validation execution this trace belongs to; it stays 0 until it is set.
     */
    private long executionId;

    private Clob errorStacktrace;

    
    public ExecutionStackTrace() {
    }

    /**
     * @param executionId
     */
    public ExecutionStackTrace(long executionId) {
        super();
        this.executionId = executionId;
    }


    /**
     * @return the errorStacktrace
     */
    public Clob getErrorStacktrace() {
        return errorStacktrace;
    }


    /**
     * @param errorStacktrace the errorStacktrace to set
     */
    public void setErrorStacktrace(Clob errorStacktrace) {
        this.errorStacktrace = errorStacktrace;
    }


    /**
     * @return the executionId
     */
    public long getExecutionId() {
        return executionId;
    }


    /**
     * @param executionId the executionId to set
     */
    public void setExecutionId(long executionId) {
        this.executionId = executionId;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        // Also rejects null, because instanceof is false for it.
        if (!(object instanceof ExecutionStackTrace)) {
            return false;
        }
        ExecutionStackTrace rhs = (ExecutionStackTrace) object;
        // The Clobs are compared with their own equals, so a matching execution id alone does not
        // make two instances equal.
        return new EqualsBuilder().append(this.executionId, rhs.executionId).append(this.errorStacktrace,
            rhs.errorStacktrace).isEquals();
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // HashCodeBuilder takes these two odd constants as its seed and multiplier; the appended
        // fields match those in equals.
        return new HashCodeBuilder(166421005, 642353875).append(this.executionId).append(this.errorStacktrace).toHashCode();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getPrimaryKeyAsString()
     */
    public String getPrimaryKeyAsString() {
        return Long.toString(executionId);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getEntityClass()
     */
    public Class getEntityClass() {
        return ExecutionStackTrace.class;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getIdentifierKey(java.lang.Integer)
     */
    public Object getIdentifierKey(Integer identifier) {
        // Ignores the requested identifier and always returns the execution id, boxed as a Long.
        return this.getExecutionId();
    }
}
