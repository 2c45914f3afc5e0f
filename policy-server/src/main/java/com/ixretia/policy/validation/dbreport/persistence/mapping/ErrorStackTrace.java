/*
 * Stores the stack trace text of one assertion as a CLOB, identified by the assertion's numeric
 * id. An ErrorAssertions that carries one of these reports a fatal error as its result. equals and
 * hashCode use the id together with the Clob. Both the string primary key and getIdentifierKey
 * return that id.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

import java.sql.Clob;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** Records error stack trace of an assertion in the DB.
 * 
 */
public class ErrorStackTrace implements Entity{

    /**
     * Id of the assertion this trace belongs to; it stays 0 until it is set.
     */
    private long assertionId;

    private Clob errorStacktrace;

    
    public ErrorStackTrace() {
    }

    /**
     * @param assertionId
     */
    public ErrorStackTrace(long assertionId) {
        super();
        this.assertionId = assertionId;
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
     * @return the assertionId
     */
    public long getAssertionId() {
        return assertionId;
    }


    /**
     * @param assertionId the assertionId to set
     */
    public void setAssertionId(long assertionId) {
        this.assertionId = assertionId;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        // Also rejects null, because instanceof is false for it.
        if (!(object instanceof ErrorStackTrace)) {
            return false;
        }
        ErrorStackTrace rhs = (ErrorStackTrace) object;
        // The Clobs are compared with their own equals, so the id alone does not make two
        // instances equal.
        return new EqualsBuilder().append(this.assertionId, rhs.assertionId).append(this.errorStacktrace,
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
        return new HashCodeBuilder(1769155427, -340775883).append(this.assertionId).append(this.errorStacktrace).toHashCode();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getPrimaryKeyAsString()
     */
    public String getPrimaryKeyAsString() {
        return Long.toString(assertionId);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getEntityClass()
     */
    public Class getEntityClass() {
        return ErrorStackTrace.class;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.ixretia.policy.db.mapping.Entity#getIdentifierKey(java.lang.Integer)
     */
    public Object getIdentifierKey(Integer identifier) {
        // Ignores the requested identifier and always returns the assertion id, boxed as a Long.
        return this.getAssertionId();
    }
}
