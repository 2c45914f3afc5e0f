/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.ixretia.platform.rest.RestException;

import stubs.platform.PlatformRepository;

/**
 * A user's access to the repository's documents.
 */
public class Session {

    private final PlatformRepository repository;

    Session(PlatformRepository repository) {
        this.repository = repository;
    }

    /**
     * @param path the path, with a leading "/"
     * @return the document
     * @throws RepositoryException with code DOCUMENT_NOT_FOUND when there is none at that path
     */
    public DocumentResource getDocument(String path, boolean followLinks, boolean lock) throws RepositoryException {
        ArtifactBase artifact = repository.findByPath(path);
        if (artifact == null) {
            throw new RepositoryException(RestException.DOCUMENT_NOT_FOUND, path);
        }
        return new DocumentResource(repository, artifact.get_uuid(), path);
    }
}
