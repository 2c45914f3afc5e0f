/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import java.io.Serializable;
import java.util.Date;

import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.validation.ValidationApi.ValidationEntry;
import com.ixretia.policy.validation.ValidationCallback;

/**
 * Called when a lifecycle validation ends: records the end on its runtime data.
 */
public class ValidationRequestCallback implements ValidationCallback, Serializable {

    private static final long serialVersionUID = 1L;

    public void validationComplete(ValidationEntry validationEntry) {
        ValidationApi lifecycle = (ValidationApi) BeanFactoryHelper.getBean(ValidationApi.class);
        ValidationRuntimeData data = lifecycle.getValidationRuntimeData(
            validationEntry.getValidationRequest().getValidationRuntimeDataId());
        if (data != null) {
            data.validationEnded(validationEntry.getUuid(), new Date());
        }
    }
}
