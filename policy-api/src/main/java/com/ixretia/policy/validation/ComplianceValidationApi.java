package com.ixretia.policy.validation;

import java.util.Collection;
import java.util.List;

import org.ixretia.policy.validation.ValidationException;

/**
 * Works on artifact UUIDs held as strings and reports started validations as
 * ValidationApi.ValidationEntry objects. Callers should check each entry's id and error the same
 * way as for direct ValidationApi calls, since an entry with id -1 was not started.
 */
public interface ComplianceValidationApi {

    /**
     * Performs set compliance status procedure and stores the results.
     *
     * @param source the source artifact
     * @return entries of the started validations
     * @throws ValidationException any problem of validation
     */
    List<ValidationApi.ValidationEntry> calculateComplianceStatus(String source) throws ValidationException;

    /**
     * Removes all compliance records of artifacts with given uuids.
     *
     * @param artifactUuids list of artifact UUIDs (can be service or operation)
     */
    public void removeComplianceRecordsOfArtifacts(Collection<String> artifactUuids);

    /**
     * Updates recalcDetails for validation requests to not wait the whole runtime data cycle.
     * @param validationRequests list of requests
     */
    public void prepareComplianceRecordsForRequests(List<ValidationRequest> validationRequests);

    /**
     * Sets up correct compliance status for given list of policy reports and policies. When policy report is null it means
     * unknown if something changed so there will be cascade invalidation. Can produce a lot of requests. When policyUUIDs
     * is null or empty it means unknown if something changed so there will be cascade invalidation.
     * @param validationRequests list of requests
     * @param policyReportUUID policy report UUID
     * @param policyUUIDs list of policy UUIDs
     */
    public void fillComplianceRecalcDetails(List<ValidationRequest> validationRequests, String policyReportUUID, List<String> policyUUIDs);

}
