/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import java.util.List;

/**
 * A governed tree: its root artifact and its sub-artifacts.
 */
public interface GovernanceTreeInfo {

    String getRootArtifactUuid();

    List<String> getSubArtifactUuids();

    boolean isRootArtifact(String artifactUuid);
}
