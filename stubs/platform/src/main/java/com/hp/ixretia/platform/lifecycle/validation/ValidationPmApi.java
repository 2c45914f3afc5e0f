/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import java.util.List;

/**
 * What the lifecycle tells the Policy Manager.
 */
public interface ValidationPmApi {

    ArtifactLifecycleInfo getArtifactLifecycleInfo(String artifactUuid);

    /**
     * @return the validations that the current stages ask for, of those artifacts that are governed
     */
    List<Validation> getValidations(List<String> artifactUuids);
}
