package com.ixretia.policy.validation.dbreport.persistence.mapping;

/** Resource (document or repository artifact) referenced by validations. There is
 * one record per distinct resource URL.
 *
 */
public class Resources extends AbstractBaseEntity {

    /**
     * Stated unique. equals and hashCode rely on it to match a saved record with an unsaved one.
     */
    private String resourceUrl; // URL of the resource, unique

    private String resourceUuid; // UUID of the repository artifact or null

    private String resourcePath; // path of the repository artifact or null

    private String resourceName; // name of the resource

    private String artifactType; // artifact type of the repository artifact or null

    /** Gets the URL of the resource
     * @return the resourceUrl
     */
    public String getResourceUrl() {
        return resourceUrl;
    }

    /**
     * @param resourceUrl the resourceUrl to set
     */
    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /** Gets the UUID of the repository artifact
     * @return the resourceUuid
     */
    public String getResourceUuid() {
        return resourceUuid;
    }

    /**
     * @param resourceUuid the resourceUuid to set
     */
    public void setResourceUuid(String resourceUuid) {
        this.resourceUuid = resourceUuid;
    }

    /** Gets the path of the repository artifact
     * @return the resourcePath
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * @param resourcePath the resourcePath to set
     */
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /** Gets the name of the resource
     * @return the resourceName
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * @param resourceName the resourceName to set
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /** Gets the artifact type of the repository artifact
     * @return the artifactType
     */
    public String getArtifactType() {
        return artifactType;
    }

    /**
     * @param artifactType the artifactType to set
     */
    public void setArtifactType(String artifactType) {
        this.artifactType = artifactType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // hashed by the URL only, as a saved resource equals an unsaved one of the same URL
        result = prime * result + ((resourceUrl == null) ? 0 : resourceUrl.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals rejects other entity classes. It also rejects two saved records with
        // different ids, even when their URLs match.
        if (!super.equals(obj))
            return false;
        // The entity class was already matched by super.equals, so obj is taken as a Resources.
        Resources other = (Resources) obj;

        // equal ids are enough
        if(this.equalsById(other))
            return true;

        // The URLs decide here. Two null URLs count as equal.
        String otherResourceUrl = other.getResourceUrl();
        if (resourceUrl == null) {
            if (otherResourceUrl != null)
                return false;
        } else if (!resourceUrl.equals(otherResourceUrl))
            return false;
        return true;
    }

    public Class getEntityClass() {
        return Resources.class;
    }

    /**
     * Only the resource-URL key type is answered and every other type gives null. A null
     * identifier throws NullPointerException.
     */
    public Object getIdentifierKey(Integer identifier) {
        // 3: resource url
        if (identifier.intValue() == KEY_RESOURCES) {
            return this.getResourceUrl();
        }

        return null;
    }
}
