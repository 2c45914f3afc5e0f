/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm.generated.artifacts.sys).
 */
package com.hp.ixretia.repository.sdm.generated.artifacts.sys;

import java.util.List;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.propertytypes.DocumentRelationship;

/**
 * A policy report: its data selects the sources, its relationships name the technical policies.
 */
public class HpsoaPolicyReportArtifact extends ArtifactBase {

    public static final String APPLIED_TECHNICAL_POLICIES = "r_appliedTechnicalPolicyGroup";

    public HpsoaPolicyReportArtifact(ArtifactDescriptor descriptor) {
        super(descriptor);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DocumentRelationship> getR_appliedTechnicalPolicyGroup() {
        return (List<DocumentRelationship>) getMultiProperty(APPLIED_TECHNICAL_POLICIES);
    }
}
