/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

/**
 * Whether and how an artifact is governed.
 */
public class ArtifactLifecycleInfo {

    private final String artifactUuid;

    private final GovernanceTreeInfo governanceTreeInfo;

    /**
     * @param artifactUuid the artifact
     * @param governanceTreeInfo its governed tree, null when it is not governed
     */
    public ArtifactLifecycleInfo(String artifactUuid, GovernanceTreeInfo governanceTreeInfo) {
        this.artifactUuid = artifactUuid;
        this.governanceTreeInfo = governanceTreeInfo;
    }

    public String getArtifactUuid() {
        return artifactUuid;
    }

    public boolean isGoverned() {
        return governanceTreeInfo != null;
    }

    public boolean isRootArtifact() {
        return isGoverned() && governanceTreeInfo.isRootArtifact(artifactUuid);
    }

    public GovernanceTreeInfo getGovernanceTreeInfo() {
        return governanceTreeInfo;
    }
}
