/*
 * Carries the settings for one validation run: its type, credentials, the policy report, the
 * source and tp URIs and UUIDs, priority, time, lifecycle, three flags, recalculation details, a
 * callback and a DbReporting row id. Nearly all members are plain accessors. The constructor and
 * setType refuse a null type, and setCallback refuses any callback that is not Serializable. The
 * type field is transient, so writeObject appends its discriminator after the default fields, and
 * readObject reads them back in that same order. clone gives the copy its own credentials list and
 * arrays, and toString gives a short summary.
 */
package com.ixretia.policy.validation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.localization.LocalizedRuntimeException;
import org.ixretia.policy.localization.L10n;

/**
 * Validation execution request object.
 *
 */
public class ValidationRequestImpl implements ValidationRequest {

    /**
     * Fixes the identity of the serialized form; changing it makes streams written with this value
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -625125899683584207L;

    /** Validation priority: background. */
    public static final int PRIORITY_BACKGROUND = 1;

    /** Validation priority: low. */
    public static final int PRIORITY_LOW = 3;

    /** Validation priority: normal. */
    public static final int PRIORITY_NORMAL = 6;

    /** Validation priority: high. */
    public static final int PRIORITY_HIGH = 8;

    /**
     * Validation type.
     */
    private transient ValidationType type;

    /**
     * Starts as an empty list from the constructor; setCredentials also accepts null, and clone
     * tolerates that by skipping the copy.
     */
    private CredentialsList credentials;

    /**
     * PolicyReport UUID for Validation Result.
     */
    private String policyReportUuid;

    /**
     * PolicyReport URI for Validation Result.
     */
    private String policyReportURI;

    private String sourceURI;

    private String sourceUuid;

    /**
     * The setter and getter pass the same array instance in and out, so a caller that changes its
     * elements changes this request too; clone is where a separate array is made.
     */
    private String[] tpURIs;

    private String[] tpUuids;

    /**
     * The constructor never sets this, so it stays 0, below PRIORITY_BACKGROUND, until setPriority
     * runs; setPriority accepts any int without a range check.
     */
    private int priority;

    /**
     * Held by reference, and clone shares this Date with the copy.
     */
    private Date validationTime;

    private String lifecycleUuid;

    private boolean periodic;

    private boolean warningOnly;

    private boolean recalculateStatus;

    private ComplianceRecalcDetails complianceRecalcDetails;

    /**
     * Only setCallback writes this field. Because null fails the instanceof test there, a callback
     * cannot be cleared back to null through this class once it is set.
     */
    private ValidationCallback validationCallback;

    /**
     * DbReporting specific information.
     */
    private Long validationRuntimeDataId;


    /**
     * Create new validation request.
     *
     * @param type Type of validation. It can't be <code>null</code>.
     *
     * @throws LocalizedRuntimeException if <code>type</code> is
     * <code>null</code>.
     */
    public ValidationRequestImpl(ValidationType type) {
        if (type == null) {
            throw new LocalizedRuntimeException(new L10n("validation.error.illegal-argument-ex")
                .arg("type = null"));
        }
        this.type = type;
        this.credentials = new CredentialsList();
    }

    public void setPolicyReportUuid(String uuid) {
        this.policyReportUuid = uuid;
    }

    public String getPolicyReportUuid() {
        return this.policyReportUuid;
    }

    public String getPolicyReportURI() {
        return this.policyReportURI;
    }

    public void setPolicyReportURI(String policyReportURI) {
        this.policyReportURI = policyReportURI;
    }

    public CredentialsList getCredentials() {
        return this.credentials;
    }

    public void setCredentials(CredentialsList credentials) {
        this.credentials = credentials;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSourceURI() {
        return this.sourceURI;
    }

    public void setSourceURI(String sourceURI) {
        this.sourceURI = sourceURI;
    }

    public String getSourceUuid() {
        return this.sourceUuid;
    }

    public void setSourceUuid(String sourceUuid) {
        this.sourceUuid = sourceUuid;
    }

    public String[] getTpURIs() {
        return this.tpURIs;
    }

    public void setTpURIs(String[] tpURIs) {
        this.tpURIs = tpURIs;
    }

    public String[] getTpUuids() {
        return tpUuids;
    }

    public void setTpUuids(String[] tpUuids) {
        this.tpUuids = tpUuids;
    }

    public ValidationType getType() {
        return this.type;
    }

    public void setType(ValidationType type) {
        // Applies the same guard as the constructor, so type stays non-null; writeObject
        // dereferences it and would otherwise throw NullPointerException.
        if (type == null) {
            throw new LocalizedRuntimeException(new L10n("validation.error.illegal-argument-ex")
                .arg("type = null"));
        }
        this.type = type;
    }

    public Date getValidationTime() {
        return validationTime;
    }

    public void setValidationTime(Date validationTime) {
        this.validationTime = validationTime;
    }

    public String getLifecycleUuid() {
        return this.lifecycleUuid;
    }

    public void setLifecycleUuid(String lifecycleUuid) {
        this.lifecycleUuid = lifecycleUuid;
    }

    /**
     * Returns true as soon as any non-null lifecycle UUID is set, with no check of its content.
     */
    public boolean isLifecycleValidation() {
        return this.lifecycleUuid != null;
    }

    public boolean isPeriodic() {
        return this.periodic;
    }

    public void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }

    public boolean isWarningOnly() {
        return this.warningOnly;
    }

    public void setWarningOnly(boolean warningOnly) {
        this.warningOnly = warningOnly;
    }

    public boolean isRecalculateStatus() {
        return this.recalculateStatus;
    }

    public void setRecalculateStatus(boolean recalculateStatus) {
        this.recalculateStatus = recalculateStatus;
    }

    public ComplianceRecalcDetails getComplianceRecalcDetails() {
        return this.complianceRecalcDetails;
    }

    public void setComplianceRecalcDetails(ComplianceRecalcDetails complianceRecalcDetails) {
        this.complianceRecalcDetails = complianceRecalcDetails;
    }

    public ValidationCallback getValidationCallback() {
        return validationCallback;
    }

    public void setCallback(ValidationCallback callback) {
        if (!(callback instanceof Serializable)) {
            throw new IllegalArgumentException(new L10n("validation.request.illegal-arg.serializable").toString());
        }
        this.validationCallback = callback;
    }

    public void setValidationRuntimeDataId(Long validationRuntimeDataId) {
        this.validationRuntimeDataId = validationRuntimeDataId;
    }

    public Long getValidationRuntimeDataId() {
        return validationRuntimeDataId;
    }

    public Object clone() {
        try {
            // super.clone makes a field-by-field copy. The steps below give the copy its own
            // credentials list and arrays, while validationTime, complianceRecalcDetails and the
            // callback stay shared with this object.
            ValidationRequestImpl copy = (ValidationRequestImpl) super.clone();
            if (copy.credentials != null) {
                copy.credentials = new CredentialsList(copy.credentials);
            }
            if (copy.tpURIs != null) {
                // Cloning an array copies the element references; Strings are immutable, so the
                // copied array is fully independent.
                copy.tpURIs = copy.tpURIs.clone();
            }
            if (copy.tpUuids != null) {
                copy.tpUuids = copy.tpUuids.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Turns the checked CloneNotSupportedException from super.clone into an unchecked
            // error, so clone needs no throws clause.
            throw new InternalError();
        }
    }

    //
    // java.io.Serializable support
    //

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes every non-transient field first and then the type discriminator as an int;
        // readObject must consume them in exactly this order.
        out.defaultWriteObject();
        out.writeInt(this.type.getDiscriminator());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the default fields before reading the trailing int; a stream that ends early
        // makes readInt throw EOFException.
        in.defaultReadObject();
        // the transient type is restored from its discriminator
        this.type = ValidationType.getInstance(in.readInt());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        // Fields that are null are left out. For type T, policyReportUuid abc, no source or tp
        // URIs and priority 6, the result is ValidationRequest[type=T,policyReportUuid='abc',P:6].
        // Each value's closing quote is written by the segment that follows it.
        sb.append("ValidationRequest[type=");
        sb.append(this.type);
        if (this.policyReportUuid != null) {
            sb.append(",policyReportUuid='");
            sb.append(this.policyReportUuid);
        }
        if (this.sourceURI != null) {
            sb.append("',source='");
            sb.append(this.sourceURI);
        }
        if (this.tpURIs != null) {
            sb.append("',tpsCount='");
            sb.append(this.tpURIs.length);
        }
        sb.append("',P:");
        sb.append(this.getPriority());
        sb.append(']');
        return sb.toString();
    }
}
