/*
 * Stand-in for the repository platform's artifact model (com.hp.ixretia.repository.sdm):
 * only the name, the artifact type name and the UUID.
 */
package com.hp.ixretia.repository.sdm;

/**
 * A repository artifact.
 */
public class ArtifactBase {

    private final String name;

    private final String artifactSdmName;

    private final Object uuid;

    /**
     * Creates an artifact.
     *
     * @param name the display name
     * @param artifactSdmName the artifact type name
     * @param uuid the identifier; its {@code toString()} is the UUID string
     */
    public ArtifactBase(String name, String artifactSdmName, Object uuid) {
        this.name = name;
        this.artifactSdmName = artifactSdmName;
        this.uuid = uuid;
    }

    /**
     * Returns the display name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the artifact type name.
     *
     * @return the type name
     */
    public String get_artifactSdmName() {
        return artifactSdmName;
    }

    /**
     * Returns the identifier.
     *
     * @return the UUID object; {@code toString()} gives the UUID string
     */
    public Object get_uuid() {
        return uuid;
    }
}
