/*
 * Read-only lookups of compliance status records for artifacts identified by UUID. They return one
 * obsolete status, per-policy statuses, or maps keyed by artifact UUID, and signal failures with
 * DatabaseException.
 */
package com.ixretia.policy.db;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import java.util.List;
import java.util.Map;

public interface ComplianceStatusApi {

    ComplianceStatusCurrent getObsoleteComplianceStatus(String artifactUuid) throws DatabaseException;

    List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(String artifactUuid) throws DatabaseException;

    /**
     * Same lookup as the String overload, taking a Uuid value.
     */
    List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(Uuid artifactUuid) throws DatabaseException;

    @Deprecated
    Map<String, ComplianceStatusCurrent> getComplianceStatuses(List<String> artifactUuids) throws DatabaseException;

    @Deprecated
    Map<Uuid, ComplianceStatusCurrent> getCompStatusesByUuids(List<Uuid> artifactUuids) throws DatabaseException;

}
