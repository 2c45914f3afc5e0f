/*
 * Derives recalculation details for an artifact from its place in its governance tree.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.platform.lifecycle.validation.GovernanceTreeInfo;

import java.util.Collections;

class ComplianceRecalcDetailsFactory {

    /**
     * For root R with sub-artifacts [A, B], the root gets dependingOn [A, B] and empty other
     * lists; A gets impact [R] plus one request to recalculate R from [A, B]. The empty and
     * single-element lists come from Collections and cannot be modified, and a null artifactUuid
     * throws at equals.
     */
    public static ComplianceRecalcDetails createComplianceRecalcDetails(
            String artifactUuid, GovernanceTreeInfo governanceTreeInfo) {
        ComplianceRecalcDetails crd = new ComplianceRecalcDetails();
        String rootArtifactUuid = governanceTreeInfo.getRootArtifactUuid();

        if (artifactUuid.equals(rootArtifactUuid)) {
            crd.setArtifactsDependingOn(governanceTreeInfo.getSubArtifactUuids());
            crd.setArtifactsHavingImpactOn(Collections.<String>emptyList());
            crd.setArtifactsToRecalculate(Collections.<ComplianceRecalcRequest>emptyList());
        } else {
            crd.setArtifactsDependingOn(Collections.<String>emptyList());
            crd.setArtifactsHavingImpactOn(
                    Collections.singletonList(rootArtifactUuid));

            ComplianceRecalcRequest rootRecalcRequest =
                    new ComplianceRecalcRequest();
            rootRecalcRequest.setArtifactUuid(rootArtifactUuid);
            rootRecalcRequest.setArtifactsDependingOn(governanceTreeInfo.getSubArtifactUuids());

            crd.setArtifactsToRecalculate(
                    Collections.singletonList(rootRecalcRequest));
        }
        return crd;
    }
}
