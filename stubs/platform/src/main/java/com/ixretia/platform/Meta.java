/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

import org.w3c.dom.Element;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.ixretia.platform.utils.XMLUtils;

import stubs.platform.PlatformRepository;

/**
 * The metadata of a revision of a document.
 */
public class Meta {

    /**
     * A revision: its number, time, and the revision its data was last written in.
     */
    public static class Revision {

        private final int number;

        private final String timestamp;

        private final int lastDataRevision;

        Revision(int number, String timestamp, int lastDataRevision) {
            this.number = number;
            this.timestamp = timestamp;
            this.lastDataRevision = lastDataRevision;
        }

        public int getNumber() {
            return number;
        }

        /**
         * @return the time as xsd:dateTime
         */
        public String getTimestamp() {
            return timestamp;
        }

        /**
         * @return the number of the revision whose data this one has, 0 when it has none
         */
        public int getLastDataRevision() {
            return lastDataRevision;
        }
    }

    private final PlatformRepository repository;

    private final ArtifactBase artifact;

    private final String path;

    Meta(PlatformRepository repository, ArtifactBase artifact, String path) {
        this.repository = repository;
        this.artifact = artifact;
        this.path = path;
    }

    public String getContentType() {
        ArtifactData data = repository.getArtifactData(artifact.get_uuid(), artifact.get_revision());
        return data == null ? null : data.getMimeType();
    }

    public String getPath() {
        return path;
    }

    public String getUuid() {
        return artifact.get_uuid().toString();
    }

    public int getLastRevisionNumber() {
        return repository.getArtifact(artifact.get_uuid()).get_revision();
    }

    public Revision getRevision() {
        return new Revision(artifact.get_revision(), XMLUtils.dateToStringXML(artifact.get_revisionTimestamp()),
            repository.getLastDataRevision(artifact.get_uuid(), artifact.get_revision()));
    }

    /**
     * @return the extension element, here only the repository's <code>descriptor</code>; null for others
     */
    public Element getExtension(String namespace, String localName) {
        return PlatformRepository.REPOSITORY_NS.equals(namespace) && "descriptor".equals(localName)
            ? repository.describe(artifact, namespace, localName) : null;
    }
}
