/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle).
 */
package com.hp.ixretia.platform.lifecycle;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * The governance of an artifact tree, named by its root artifact.
 */
public class GovernanceRecord {

    private final Uuid rootArtifactUuid;

    public GovernanceRecord(Uuid rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    public Uuid getRootArtifactUuid() {
        return rootArtifactUuid;
    }
}
