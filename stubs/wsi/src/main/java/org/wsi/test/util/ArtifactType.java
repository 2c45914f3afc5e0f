/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.util.ArtifactType.
 */
package org.wsi.test.util;

/**
 * The artifact types of a test assertion document.
 */
public final class ArtifactType {

    public static final ArtifactType ARTIFACT_TYPE_DISCOVERY = new ArtifactType();

    public static final ArtifactType ARTIFACT_TYPE_DESCRIPTION = new ArtifactType();

    public static final ArtifactType ARTIFACT_TYPE_MESSAGE = new ArtifactType();

    public static final ArtifactType ARTIFACT_TYPE_ENVELOPE = new ArtifactType();

    private ArtifactType() {
    }
}
