/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository).
 */
package com.hp.ixretia.repository;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * Resolves artifact identifiers.
 */
public interface IdentifierResolver {

    /**
     * @return the path of the artifact in the repository (leading "/"), null when unknown
     */
    String getArtifactPath(Uuid uuid);
}
