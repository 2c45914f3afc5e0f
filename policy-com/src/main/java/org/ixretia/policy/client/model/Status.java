package org.ixretia.policy.client.model;

/**
 * State of a validation execution.
 */
public enum Status {
    /**
     * Renaming a constant changes what name() and valueOf give.
     */
    RUNNING,
    CANCELLED,
    COMPLETE
}
