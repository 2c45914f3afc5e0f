/*
 * Collects resources as entries unique by resource URI and returns them sorted by that URI. Static
 * helpers build a resource's path by combining its repository path with the query or fragment of
 * its URI, and each entry gathers name, path, artifact type and UUID from a Resource's metadata
 * map, a Metadata object or a repository artifact.
 */
package com.ixretia.policy.validation.listeners;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.ixretia.policy.util.URIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.validation.Resource;

public class ResourceSet {

    /**
     * Entries are equal when their URIs match, so adding a second entry with the same URI keeps
     * the first one.
     */
    private Set<ResourceEntry> set = new HashSet<ResourceEntry>();

    public void clean() {
        set.clear();
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public void add(Resource resource) {
        set.add(new ResourceEntry(resource));
    }

    public void add(String resourceUri, Metadata metadata) {
        set.add(new ResourceEntry(resourceUri, metadata));
    }

    /**
     * Sorts a new list, leaving the set itself unchanged.
     */
    public List<ResourceEntry> getSortedResources() {
        List<ResourceEntry> list = new ArrayList<ResourceEntry>(set.size());
        list.addAll(set);
        Collections.sort(list);
        return list;
    }

    /**
     * Prefers the ResourcePath metadata value with the URI's query or fragment appended; without
     * metadata or that value it falls back to the raw URI, and a null resource gives null.
     */
    public static String getResourcePath(Resource resource) {
        if (resource == null) {
            return null;
        }
        Map metadataMap = resource.getMetadata();
        if (metadataMap != null) {
            String resourcePath = (String) metadataMap.get("ResourcePath");
            String resourceURI = resource.getURI();
            if (resourcePath != null) {
                return constructPathWithParameters(resourcePath, resourceURI);
            }
        }
        return resource.getURI();
    }

    public static String getResourcePath(Metadata metadata) {
        if (metadata == null) {
            return null;
        }
        String resourcePath = metadata.getPath();
        String resourceURI = metadata.getRequestURI();
        if (resourcePath != null) {
            return constructPathWithParameters(resourcePath, resourceURI);
        }
        return URIHelper.normalizeUriParameters(metadata.getRequestURI());
    }

    private static String constructPathWithParameters(String resourcePath, String resourceURI) {
        // The suffix is taken from the URI as returned by OldURLHelper.createRestURI with the
        // CLEAR_TIMESTAMP option, not from the URI passed in.
        resourceURI = OldURLHelper.createRestURI(resourceURI, -1, OldURLHelper.CLEAR_TIMESTAMP, -1);
        int idxQ = resourceURI.indexOf('?');
        int idxH = resourceURI.indexOf('#');
        // The suffix starts at whichever of '?' and '#' comes first; when only one is present, max
        // picks it because the other index is -1. For a.xsd?x=1#y the start is 5, for a.xsd#y it
        // is also 5, and with neither the path is returned alone.
        int startPos = (idxQ >= 0 && idxH >= 0)
                ? Math.min(idxQ, idxH)
                : Math.max(idxQ, idxH);
        if (startPos >= 0) {
            return URIHelper.normalizeUriParameters(resourcePath + resourceURI.substring(startPos));
        }
        return resourcePath;
    }

    /**
     * Equality, hashing and ordering all use resourceUri alone, so it must be non-null for any
     * entry placed in the set or sorted.
     */
    public static class ResourceEntry implements Comparable {
        private String resourceUri;
        private String name;
        private String path;
        private String artifactType;
        private String resourceUuid;

        public ResourceEntry(String resourceUri) {
            this.resourceUri = resourceUri;
        }

        public ResourceEntry(String resourceUri, Metadata metadata) {
            this.resourceUri = resourceUri;
            name = metadata.getName();
            path = metadata.getPath();
            if (path != null) {
                // A non-null path gets a leading slash; a null path stays null.
                path = "/" + path;
            }
            QName artifactTypeQName = metadata.getArtifactType();
            artifactType = artifactTypeQName == null ? null : artifactTypeQName.getLocalPart();
            resourceUuid = metadata.getUuid();
        }

        public ResourceEntry(Metadata metadata) {
            this(ResourceSet.getResourcePath(metadata), metadata);
        }

        /**
         * Takes name, path, artifact type and UUID from the resource's metadata map under fixed
         * keys; the map must be non-null, and the artifact type value must be a QName, of which
         * only the local part is kept.
         */
        public ResourceEntry(Resource resource) {
            resourceUri = ResourceSet.getResourcePath(resource);
            Map metadata = resource.getMetadata();
            name = (String) metadata.get("ResourceName");
            path = (String) metadata.get("ResourcePath");
            if (path != null) {
                path = "/" + path;
            }
            QName artifactTypeQName = (QName) metadata.get("ArtifactType");
            artifactType = artifactTypeQName == null ? null : artifactTypeQName.getLocalPart();
            resourceUuid = (String) metadata.get("ResourceUUID");
        }

        /**
         * Here the path is stored as given, with no leading slash added, and the artifact type is
         * the value of get_artifactSdmName.
         */
        public ResourceEntry(@NotNull String resourceUri, @NotNull ArtifactBase resourceArtifact, String artifactPath) {
            this.resourceUri = resourceUri;
            this.name = resourceArtifact.getName();
            this.path = artifactPath;
            artifactType = resourceArtifact.get_artifactSdmName();
            resourceUuid = resourceArtifact.get_uuid().toString();
        }


        public String getArtifactType() {
            return artifactType;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public String getResourceUri() {
            return resourceUri;
        }

        public String getResourceUuid() {
            return resourceUuid;
        }

        public boolean equals(Object obj) {
            return obj instanceof ResourceEntry &&
                    ((ResourceEntry) obj).getResourceUri().equals(resourceUri);
        }

        public int hashCode() {
            return resourceUri.hashCode();
        }

        public int compareTo(Object o) {
            return resourceUri.compareTo(((ResourceEntry) o).resourceUri);
        }
    }
}
