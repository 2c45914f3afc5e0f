/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import java.util.Date;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * What the lifecycle keeps about the validation of an artifact against a policy: the last execution
 * that ended, and when.
 */
public class ValidationRuntimeData {

    private final Long id;

    private final Uuid technicalPolicyUuid;

    private String executionUuid;

    private Date endTime;

    public ValidationRuntimeData(Long id, Uuid technicalPolicyUuid) {
        this.id = id;
        this.technicalPolicyUuid = technicalPolicyUuid;
    }

    public Long getId() {
        return id;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public String getExecutionUuid() {
        return executionUuid;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Records the end of a validation.
     */
    public void validationEnded(String executionUuid, Date endTime) {
        this.executionUuid = executionUuid;
        this.endTime = endTime;
    }
}
