package com.ixretia.policy.validation;

/**
 * Callback for external objects to get information about result of validation.
 */
public interface ValidationCallback {

    /**
     * Receives the same ValidationEntry type that startValidation returns.
     */
    void validationComplete(ValidationApi.ValidationEntry validationEntry);

}
