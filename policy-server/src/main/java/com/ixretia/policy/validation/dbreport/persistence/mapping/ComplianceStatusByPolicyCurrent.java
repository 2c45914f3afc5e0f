/*
 * Holds one row of the latest validation outcome for an artifact under one policy, identified by
 * the pair of artifact and policy UUIDs. Equality, hashing and toString use only that pair, so two
 * instances with different result codes or times still count as the same row. The static isFailed
 * is shared with ComplianceStatusCurrent, which calls it when adjusting its failed-policy counter.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object model for the table of last validation status for an artifact under a given validation policy
 *
 */
public class ComplianceStatusByPolicyCurrent implements Serializable, Entity {
    /**
     * Values held in resultCode; only RESULT_NOT_COMPLIANT and RESULT_FATAL_ERROR count as failed
     * in isFailed, and ComplianceStatusCurrent skips RESULT_WARNING when counting.
     */
    public static final int RESULT_NOT_VALIDATED = 0;
    public static final int RESULT_NOT_APPLICABLE = 1;
    public static final int RESULT_COMPLIANT = 2;
    public static final int RESULT_WARNING = 4;
    public static final int RESULT_NOT_COMPLIANT = 5;
    public static final int RESULT_FATAL_ERROR = 6;

    private String artifactUuid;
    private String policyUuid;
    private Long validationTime;
    /**
     * One of the RESULT_ constants; the setter does not check the value.
     */
    private int resultCode;
    private Long validationResult;

    public ComplianceStatusByPolicyCurrent() {
    }

    /**
     * Leaves validationTime and validationResult null.
     */
    public ComplianceStatusByPolicyCurrent(String artifactUuid, String policyUuid, int resultCode) {
        this.artifactUuid = artifactUuid;
        this.policyUuid = policyUuid;
        this.resultCode = resultCode;
    }

    public String getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(String artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public String getPolicyUuid() {
        return policyUuid;
    }

    public void setPolicyUuid(String policyUuid) {
        this.policyUuid = policyUuid;
    }

    public Long getValidationTime() {
        return validationTime;
    }

    public void setValidationTime(Long validationTime) {
        this.validationTime = validationTime;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Long getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(Long validationResult) {
        this.validationResult = validationResult;
    }

    public String toString() {
        return new ToStringBuilder(this).
            append("artifactUuid", this.getArtifactUuid()).
            append("policyUuid", this.getPolicyUuid()).
            toString();
    }

    /**
     * Compares only artifactUuid and policyUuid, null-safe through EqualsBuilder; it must stay in
     * step with hashCode below.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if ( !(other instanceof ComplianceStatusByPolicyCurrent) ) return false;
        ComplianceStatusByPolicyCurrent castOther = (ComplianceStatusByPolicyCurrent) other;
        return new EqualsBuilder().
                                   append(this.getArtifactUuid(), castOther.getArtifactUuid()).
                                   append(this.getPolicyUuid(), castOther.getPolicyUuid()).
                                   isEquals();
    }

    /**
     * Built from the same two fields as equals, so equal rows hash alike.
     */
    public int hashCode() {
        return new HashCodeBuilder().
                                     append(this.getArtifactUuid()).
                                     append(this.getPolicyUuid()).
                                     toHashCode();
    }

    public boolean isFailed() {
        return isFailed(resultCode);
    }

    /**
     * For example, code 5 or 6 gives true, while 4 (warning) or 2 (compliant) gives false.
     */
    public static boolean isFailed(int code) {
        return RESULT_NOT_COMPLIANT==code || RESULT_FATAL_ERROR==code;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getPrimaryKeyAsString()
     */
    public String getPrimaryKeyAsString() {
        // No string form is built for the two-part key; null is returned.
        return null;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getEntityClass()
     */
    public Class getEntityClass() {
        return ComplianceStatusByPolicyCurrent.class;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getIdentifierKey(java.lang.Integer)
     */
    public Object getIdentifierKey(Integer identifier) {
        // Returns null whatever identifier is asked for.
        return null;
    }
}
