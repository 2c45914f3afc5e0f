/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.governance).
 */
package com.hp.ixretia.platform.lifecycle.governance;

import java.util.Set;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * Governance of artifact trees.
 */
public interface GovernanceApi {

    /**
     * @return the root and the sub-artifacts of a governed tree
     */
    Set<Uuid> getArtifactUuidsForTree(Uuid rootArtifactUuid);
}
