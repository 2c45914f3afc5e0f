/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import java.util.List;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * The lifecycle's record of validations.
 */
public interface ValidationApi {

    List<ValidationRuntimeData> findValidationsForArtifact(Uuid artifactUuid);

    /**
     * @return the runtime data, null when unknown
     */
    ValidationRuntimeData getValidationRuntimeData(Long id);
}
