package com.ixretia.policy.validation;

import java.io.Serializable;
import java.util.Date;

import org.hp.ixretia.http.CredentialsList;

/**
 * Specifies parameters for run-time validation. It contains all information needed to run or rerun validation.
 * The object cannot be instantiated or acquired directly. To obtain instance use
 * {@link ValidationApi#createRequest(ValidationType)} method.
 */
public interface ValidationRequest extends Serializable, Cloneable {
    /**
     * Priority that corresponds with priority of validation requests from UI.
     */
    int PRIORITY_BACKGROUND = 1;
    /**
     * Priority that corresponds with priority of validation requests from UI.
     */
    int PRIORITY_LOW = 3;
    /**
     * Priority that corresponds with priority of validation requests from UI.
     */
    int PRIORITY_NORMAL = 6;
    /**
     * Priority that corresponds with priority of validation requests from UI.
     */
    int PRIORITY_HIGH = 8;


    /**
     * Generates appropriate URI and sets it as policy report URI.
     *
     * @param policyReportUuid policy report UUID
     */
    void setPolicyReportUuid(String policyReportUuid);

    /**
     * Returns URI of policy report chosen by policy report UUID
     *
     * @return returns null when there is no policy report UUID set
     */
    String getPolicyReportURI();

    /**
     * Get UUID of policy report chosen by policy report URI.
     *
     * @return returns null when there is no policy report URI set
     */
    String getPolicyReportUuid();

    /**
     * Security credentials needed to run this request. Can also include "executed as" credentials.
     *
     * @return security credentials
     */
    CredentialsList getCredentials();

    /**
     * Security credentials needed to run this request should include also "executed as" credentials.
     */
    void setCredentials(CredentialsList credentials);

    /**
     * Used when validation is associated with lifecycle. Returns UUID of lifecycle.
     */
    String getLifecycleUuid();

    /**
     * Used when validation is associated with lifecycle. Sets UUID of lifecycle.
     */
    void setLifecycleUuid(String lifecycleUuid);

    /**
     * Returns true when "lifecycleUuid" is set and false otherwise.
     */
    boolean isLifecycleValidation();

    /**
     * True when this validation should be periodic and false for normal validation. This is internal state and DM
     * always send false.
     */
    boolean isPeriodic();

    /**
     * @see #isPeriodic()
     */
    void setPeriodic(boolean periodic);

    /**
     * Run-time validation priority (some part can have bigger and some lower priority). Priority should have value
     * from 1 to 10 - lower priority for not important validations as well as validations running in background and
     * higher priority for important validations. Default value is 6 which is also used when UI requests validation.
     *
     * @return priority
     */
    int getPriority();

    /**
     * Run-time validation priority (some part can have bigger and some lower priority). Priority should have value
     * from 1 to 10 - lower priority for not important validations as well as validations running in background and
     * higher priority for important validations. Default value is 6 which is also used when UI requests validation.
     *
     * @param priority validation priority
     */
    void setPriority(int priority);

    /**
     * Returns URI of source artifact chosen by source artifact UUID.
     *
     * @return returns null when there is no source artifact UUID set
     */
    String getSourceURI();

    /**
     * @see #getSourceURI()
     */
    void setSourceURI(String sourceURI);

    /**
     * Generates appropriate URI and sets it as source URI.
     */
    void setSourceUuid(String sourceUuid);

    /**
     * Get UUID of source artifact chosen by source artifact URI.
     *
     * @return returns null when there is no source URI set
     */
    String getSourceUuid();

    /**
     * @see ValidationRequest#getTpUuids()
     * @return null if not set
     */
    String[] getTpURIs();

    /**
     * Generates appropriate URIs and sets them as technical policy URIs.
     */
    void setTpUuids(String[] tpUuids);

    /**
     * Gets the UUIDs of policies will be used in validation. If null, all applicable policies are used. Only Technical
     * policies can be set. Source must have at least one technical policy which can be used or null should be set.
     * There is no inheritance. If some complex policies are referenced by some composite policies, only composite
     * policies should be set. Description of any object should be empty.
     *
     * @return technical policy UUIDs or null corresponding with all applicable policies
     */
    String[] getTpUuids();

    /**
     * @see #getTpUuids()
     */
    void setTpURIs(String[] tpURIs);

    /**
     * Gets type of validation, see {@link ValidationType} enum values.
     *
     * @return type of validation
     */
    ValidationType getType();

    /**
     * Sets type of validation, see {@link ValidationType} enum values. Has to be set.
     *
     * @param validationType type of validation
     */
    void setType(ValidationType validationType);

    /**
     * Gets time in which the validation was created.
     *
     * @return validation time
     */
    Date getValidationTime();

    /**
     * @see {@link #getValidationTime()}
     */
    public void setValidationTime(Date validationTime);

    /**
     * When set to true fault source is set to fault detail after validation. Otherwise validation failure throws
     * exception.
     *
     * @return same as described above
     */
    boolean isWarningOnly();

    /**
     * @see {@link #isWarningOnly()}
     */
    void setWarningOnly(boolean warningOnly);

    /**
     * Returns callback object to get information about end of async validation.
     *
     * @return callback object
     */
    ValidationCallback getValidationCallback();

    /**
     * Sets new callback for this request. This callback will be notified about end of async validation.
     *
     * @param callback callback object
     */
    void setCallback(ValidationCallback callback);

    /**
     * Called after request is submitted to validation server.
     *
     * @param id ID of request created on DM side
     */
    void setValidationRuntimeDataId(Long id);

    /**
     * Returns ID of request if it is already submitted to DM or null otherwise
     *
     * @return ID of request created on DM side
     */
    Long getValidationRuntimeDataId();

    /**
     * Should be used when called by validation runtime data processing to actually update status of all related validation requests.
     * @param recalculateStatus whether the status should be recalculated
     */
    void setRecalculateStatus(boolean recalculateStatus);

    /**
     * {@inheritDoc}
     */
    Object clone();

    /**
     * {@inheritDoc}
     */
    String toString();
}
