/*
 * Declares the data access used to build client-model validation data: it loads ValidationData by
 * execution id or execution UUID, turns persisted results and assertion outcomes into client model
 * objects under a base result code, reads an assertion's error stack trace, and fetches an
 * execution's Result.
 */
package com.ixretia.policy.validation;

import com.ixretia.policy.client.model.AssertionImpl;
import com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;

import org.ixretia.policy.client.model.ResultCode;
import org.ixretia.policy.client.model.ValidationData;

public interface ValidationDao {
    ValidationData prepareValidationData(Long executionId);
    ValidationData prepareValidationData(String executionUuid);

    org.ixretia.policy.client.model.Result getModelResult(ValidationResult persistence);

    String getErrorStackTrace(Long assertionId);

    AssertionImpl convertToModelAssertion(AbstractAssertions assertionOutcome, ResultCode baseResultCode);

    org.ixretia.policy.client.model.Result getResult(long executionId);
}
