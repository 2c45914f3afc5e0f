/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm.properties).
 */
package com.hp.ixretia.repository.sdm.properties;

import com.hp.ixretia.repository.sdm.ArtifactBase;

/**
 * A relationship resolved to its target artifact.
 */
public class Relation {

    private final ArtifactBase targetArtifact;

    public Relation(ArtifactBase targetArtifact) {
        this.targetArtifact = targetArtifact;
    }

    public String getTargetSdmName() {
        return targetArtifact.get_artifactSdmName();
    }

    public ArtifactBase getTargetArtifact() {
        return targetArtifact;
    }
}
