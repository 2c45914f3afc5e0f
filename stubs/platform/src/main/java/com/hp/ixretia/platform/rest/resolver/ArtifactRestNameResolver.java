/*
 * Stand-in for the platform's REST URIs (com.hp.ixretia.platform.rest.resolver).
 */
package com.hp.ixretia.platform.rest.resolver;

import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.platform.RepositoryException;

/**
 * Finds the artifact that a REST URI names.
 */
public interface ArtifactRestNameResolver {

    /**
     * @return the UUID, null when no artifact has that path
     */
    Uuid getArtifactUuid(PlatformRestUriRepresentation uri) throws RepositoryException;
}
