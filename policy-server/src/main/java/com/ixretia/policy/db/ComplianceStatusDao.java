package com.ixretia.policy.db;

import com.hp.ixretia.annotation.NotNull;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import java.util.Collection;
import java.util.List;

/**
 * DAO for compliance status.
 *
 */
public interface ComplianceStatusDao {

    ComplianceStatusCurrent getComplianceStatus(String artifactUuid);

    /**
     * Returns the obsolete compliance status of the given artifact.
     *
     * @param artifactUuid  A root artifact UUID of governance tree or a standalone artifact UUID.
     * @param dependsOnArtifacts Subartifacts or a validating artifact.
     */
    ComplianceStatusCurrent getObsoleteComplianceStatus(@NotNull String artifactUuid, @NotNull Collection<String> dependsOnArtifacts);

    /**
     * ComplianceStatusApiImpl keys the result by each status's artifact UUID, keeping one status
     * per artifact. It can pass an empty list here when every Uuid it received was null.
     */
    List<ComplianceStatusCurrent> getCompStatuses(List<String> artifactUuids);

    ComplianceStatusByPolicyCurrent getComplianceStatusByPolicy(String artifactUuid, String scopeUuid);

    /**
     * Returns obsolete compliance statuses of the given artifacts.
     *
     * @param artifactUuids validating artifacts or subartifact
     * @return Obsolete compliance statuses.
     */
    @Deprecated
    List<ComplianceStatusCurrent> getObsoleteStatusesByString(final List<String> artifactUuids);

    List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(String artifactUuid);

    int deleteOldStatusCurrent();

    void deleteOldStatusCurrent(ComplianceStatusByPolicyCurrent status);

    void createNewValidationStatus(ComplianceStatusByPolicyCurrent statusByPolicy);

    void saveOrUpdateComplianceStatusCurrent(ComplianceStatusCurrent validation);

    List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrents(List<String> artifactUuids);

    List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrents();

    boolean allRecordsAreNewerOrEqualTo(Collection<String> artifactUuids, Long timestamp);

    void deleteComplianceStatusByPolicyCurrents(Collection<String> artifactUuids);

    void deleteComplianceStatusCurrents(Collection<String> artifactUuids);
}
