package com.ixretia.policy.validation;

/**
 * Additional stuff for Policy validation
 */
public interface ServerValidationDao {

    /*
     * Stores the compliance status for the given document id and validation request
     */
    void storeComplianceStatus(Long validationResultId, ValidationRequest request);
}
