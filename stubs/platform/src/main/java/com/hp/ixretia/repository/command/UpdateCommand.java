/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.command).
 */
package com.hp.ixretia.repository.command;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.structures.ArtifactData;

/**
 * Writes a new revision of an artifact: its properties, and its data when asked to.
 */
public class UpdateCommand {

    private final ArtifactBase artifact;

    private ArtifactData artifactData;

    private boolean updateData;

    public UpdateCommand(ArtifactBase artifact) {
        this.artifact = artifact;
    }

    public ArtifactBase getArtifact() {
        return artifact;
    }

    public ArtifactData getArtifactData() {
        return artifactData;
    }

    public void setArtifactData(ArtifactData artifactData) {
        this.artifactData = artifactData;
    }

    public boolean isUpdateData() {
        return updateData;
    }

    public void setUpdateData(boolean updateData) {
        this.updateData = updateData;
    }
}
