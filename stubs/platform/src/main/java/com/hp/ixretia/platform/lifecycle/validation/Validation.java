/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.validation).
 */
package com.hp.ixretia.platform.lifecycle.validation;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * A validation that the current stage of a lifecycle asks for: an artifact against a technical policy.
 */
public class Validation {

    private final Uuid artifactUuid;

    private final Uuid rootUuid;

    private final Uuid technicalPolicyUuid;

    private final boolean required;

    /**
     * @param artifactUuid the artifact
     * @param rootUuid the lifecycle (the root artifact of the governed tree)
     * @param technicalPolicyUuid the policy
     * @param required false when a failure only warns
     */
    public Validation(Uuid artifactUuid, Uuid rootUuid, Uuid technicalPolicyUuid, boolean required) {
        this.artifactUuid = artifactUuid;
        this.rootUuid = rootUuid;
        this.technicalPolicyUuid = technicalPolicyUuid;
        this.required = required;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    public Uuid getRootUuid() {
        return rootUuid;
    }

    public Uuid getTechnicalPolicyUuid() {
        return technicalPolicyUuid;
    }

    public boolean isRequired() {
        return required;
    }
}
