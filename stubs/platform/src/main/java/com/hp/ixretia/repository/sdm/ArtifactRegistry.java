/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm).
 */
package com.hp.ixretia.repository.sdm;

import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;

/**
 * The artifact types.
 */
public interface ArtifactRegistry {

    /**
     * @return the type, null when there is no such type
     */
    ArtifactDescriptor getArtifactDescriptor(String sdmName);
}
