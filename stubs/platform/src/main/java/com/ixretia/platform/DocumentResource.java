/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.ixretia.platform.rest.RestException;

import stubs.platform.PlatformRepository;

/**
 * A document of the repository, in all its revisions.
 */
public class DocumentResource {

    private final PlatformRepository repository;

    private final Uuid uuid;

    private final String path;

    DocumentResource(PlatformRepository repository, Uuid uuid, String path) {
        this.repository = repository;
        this.uuid = uuid;
        this.path = path;
    }

    /**
     * @throws RepositoryException with code DOCUMENT_NOT_FOUND when there is no such revision
     */
    public Meta getMetaOnly(RevisionHolder revision) throws RepositoryException {
        return new Meta(repository, revision(revision), path);
    }

    /**
     * @return whether the data is no XML document
     */
    public boolean isBinary() {
        ArtifactData data = repository.getArtifactData(uuid);
        return data == null || !data.getMimeType().contains("xml");
    }

    public InputStream getData(RevisionHolder revision) throws RepositoryException {
        return repository.getArtifactData(uuid, revision(revision).get_revision()).getInputStream();
    }

    public Document getXmlData(RevisionHolder revision) throws RepositoryException {
        return parse(getData(revision));
    }

    public Document getXmlData() throws RepositoryException {
        return parse(repository.getArtifactData(uuid).getInputStream());
    }

    private ArtifactBase revision(RevisionHolder revision) throws RepositoryException {
        ArtifactBase artifact = repository.getRevision(uuid, revision.getNumber(), revision.getDateTime());
        if (artifact == null) {
            throw new RepositoryException(RestException.DOCUMENT_NOT_FOUND, path);
        }
        return artifact;
    }

    private Document parse(InputStream data) throws RepositoryException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(data);
        } catch (Exception e) {
            throw new RepositoryException(RestException.DOCUMENT_NOT_FOUND, path, e);
        }
    }
}
