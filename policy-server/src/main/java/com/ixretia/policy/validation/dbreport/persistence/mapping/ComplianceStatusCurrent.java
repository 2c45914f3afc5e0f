/*
 * Holds the latest aggregate compliance of one artifact: counts of total, failed and warning
 * policies and a percentage score derived from them. Callers adjust the counters one policy result
 * at a time with increaseStatus and decreaseStatus, passing result codes or
 * ComplianceStatusByPolicyCurrent rows. They then call recomputeComplianceStatusCurrent to refresh
 * the score from the counters. Equality, hashing and the primary key all rest on artifactUuid
 * alone.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/** Object model for the table of last validation status for an artifact 
 * (the percentage of the ok/total policies together with the policy counters).
 * 
 */
public class ComplianceStatusCurrent implements Serializable, Entity {
    private String artifactUuid;

    private Long lastTime;

    private int complianceStatus;
    
    private Long lcPoliciesTotal;
    
    private Long lcPoliciesFailed;
    
    private Long lcPoliciesWarning;

    /**
     * Set by the full constructor when lastTime is older than the change timestamp it is given, or
     * through the setter.
     */
    private boolean obsolete = false;

    public ComplianceStatusCurrent() {
    }

    public ComplianceStatusCurrent(String artifactUuid, Long lastTime,int complianceStatus,
            Long lcPoliciesTotal, Long lcPoliciesFailed, Long lcPoliciesWarning, long changeTimestamp) {
        this.artifactUuid = artifactUuid;
        this.lastTime = lastTime;
        this.complianceStatus = complianceStatus;
        this.lcPoliciesTotal = lcPoliciesTotal;
        this.lcPoliciesFailed = lcPoliciesFailed;
        this.lcPoliciesWarning = lcPoliciesWarning;
        // For example, lastTime 100 and changeTimestamp 150 mark the row obsolete, while equal
        // values do not; lastTime is unboxed for the comparison.
        if (lastTime < changeTimestamp) {
            obsolete = true;
        }

    }

    /**
     * Leaves lastTime and all three counters null, so the counter arithmetic in the methods below
     * needs them set first.
     */
    public ComplianceStatusCurrent(String artifactUuid, int complianceStatus) {
        this.artifactUuid = artifactUuid;
        this.complianceStatus = complianceStatus;
    }

    /**
     * Starts a fresh artifact with status 0 and every counter at zero, ready for increaseStatus.
     */
    public ComplianceStatusCurrent(String artifactUuid) {
        this(artifactUuid, 0);
        this.setLastTime(0l);
        this.setLcPoliciesTotal(0l);
        this.setLcPoliciesFailed(0l);
        this.setLcPoliciesWarning(0l);
    }

    public String getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(String artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    public int getComplianceStatus() {
        return complianceStatus;
    }

    public void setComplianceStatus(int complianceStatus) {
        this.complianceStatus = complianceStatus;
    }

    public Long getLcPoliciesTotal() {
        return lcPoliciesTotal;
    }

    public void setLcPoliciesTotal(Long lcPoliciesTotal) {
        this.lcPoliciesTotal = lcPoliciesTotal;
    }

    public Long getLcPoliciesFailed() {
        return lcPoliciesFailed;
    }

    public void setLcPoliciesFailed(Long lcPoliciesFailed) {
        this.lcPoliciesFailed = lcPoliciesFailed;
    }

    public Long getLcPoliciesWarning() {
        return lcPoliciesWarning;
    }

    public void setLcPoliciesWarning(Long lcPoliciesWarning) {
        this.lcPoliciesWarning = lcPoliciesWarning;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }

    public String toString() {
        return new ToStringBuilder(this).
            append("artifactUuid", this.getArtifactUuid()).
            toString();
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if ( !(other instanceof ComplianceStatusCurrent) ) return false;
        ComplianceStatusCurrent castOther = (ComplianceStatusCurrent) other;
        return new EqualsBuilder().
            append(this.getArtifactUuid(), castOther.getArtifactUuid()).
            isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().
            append(this.getArtifactUuid()).
            toHashCode();
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getPrimaryKeyAsString()
     */
    public String getPrimaryKeyAsString() {
        // The artifact UUID is the whole key, matching equals and hashCode.
        return this.artifactUuid;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getEntityClass()
     */
    public Class getEntityClass() {
        return ComplianceStatusCurrent.class;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getIdentifierKey(java.lang.Integer)
     */
    public Object getIdentifierKey(Integer identifier) {
        return null;
    }

    /**
     * The score is the rounded percentage of policies that did not fail; warnings do not lower it.
     * For example, 3 failed of 8 gives 3/8 = 0.375, rounded to 38, so the status is 62. A total of
     * zero yields 100 instead of a division by zero.
     */
    public void recomputeComplianceStatusCurrent() {
        // do not work with NaNs, be gentle
        int status;
        if (getLcPoliciesTotal() != 0) {
            // The float cast keeps the fraction; integer division of the Long values would give 0
            // for any failed count below the total.
            status = 100 - Math.round(((float)getLcPoliciesFailed() / getLcPoliciesTotal()) * 100);
        } else {
            status = 100;
        }
        setComplianceStatus(status);

    }

    /**
     * Undoes one per-policy result. Null input and warning results leave every counter unchanged.
     * The total drops only when decreaseTotalCount is set, and counters stop at zero instead of
     * going negative.
     */
    public void decreaseStatus(ComplianceStatusByPolicyCurrent csbpc, boolean decreaseTotalCount) {
        if (csbpc == null) return;

        boolean warning = (csbpc.getResultCode() == ComplianceStatusByPolicyCurrent.RESULT_WARNING);

        if (warning) return;

        if (this.getLcPoliciesTotal() > 0 && decreaseTotalCount) {
            this.setLcPoliciesTotal(this.getLcPoliciesTotal() - 1);
        }

        if (warning && this.getLcPoliciesWarning() > 0) {
            this.setLcPoliciesWarning(this.getLcPoliciesWarning() - 1);
        } else if (csbpc.isFailed() && this.getLcPoliciesFailed() > 0) {
            this.setLcPoliciesFailed(this.getLcPoliciesFailed() - 1);
        }
    }

    /**
     * Counterpart of decreaseStatus: a warning is ignored, the total rises by one when
     * increaseTotalCount is set, and a failed code (5 or 6) also adds one failed policy. Calling
     * decreaseStatus(old, false) and then increaseStatus(new, false) replaces a result while
     * keeping the total, moving only the failed count.
     */
    public void increaseStatus(int resultCode, boolean increaseTotalCount) {
        boolean warning = (resultCode == ComplianceStatusByPolicyCurrent.RESULT_WARNING);

        if (warning) return;

        if (increaseTotalCount) {
            this.setLcPoliciesTotal(this.getLcPoliciesTotal() + 1);
        }

        if (warning) {
            this.setLcPoliciesWarning(this.getLcPoliciesWarning() + 1);
        } else if (ComplianceStatusByPolicyCurrent.isFailed(resultCode)) {
            this.setLcPoliciesFailed(this.getLcPoliciesFailed() + 1);
        }
    }
}
