/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform.rest.service): builds the rest:resource of a document.
 */
package com.ixretia.platform.rest.service;

import org.idoox.xml.schema.SchemaException;
import org.ixretia.platform.rest.AccessMode;
import org.ixretia.platform.rest.schema.model.xsd.Resource;
import org.w3c.dom.Element;

import com.ixretia.platform.DocumentResource;
import com.ixretia.platform.Meta;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.RevisionHolder;
import com.ixretia.platform.Session;

/**
 * Builds the REST representation of a document revision: its metadata (mode 1), descriptor (2) and data (4).
 */
public final class ServerRest {

    private static final ServerRest INSTANCE = new ServerRest();

    private ServerRest() {
    }

    public static ServerRest getInstance() {
        return INSTANCE;
    }

    public Resource getResource(Session session, String path, AccessMode mode, RestRevision revision, String baseUri,
                                Object request) throws RepositoryException, SchemaException {
        DocumentResource document = session.getDocument(path, true, false);
        RevisionHolder holder = revision.toRevisionHolder();
        Meta meta = document.getMetaOnly(holder);
        Resource resource = new Resource();
        if (mode.hasMask(1)) {
            resource.setMetadata(meta.getRevision().getNumber(), meta.getRevision().getTimestamp(), meta.getPath(),
                meta.getUuid());
        }
        if (mode.hasMask(2)) {
            resource.setDescriptor((Element) meta.getExtension("http://ixretia.com/2005/05/repository", "descriptor")
                .getFirstChild());
        }
        if (mode.hasMask(4) && meta.getRevision().getLastDataRevision() != 0 && !document.isBinary()) {
            resource.setData(document.getXmlData(holder).getDocumentElement());
        }
        return resource;
    }
}
