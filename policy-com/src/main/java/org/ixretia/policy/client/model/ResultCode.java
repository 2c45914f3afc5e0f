package org.ixretia.policy.client.model;

/**
 * Result of a validation, as the server reports it.
 */
public enum ResultCode {
    /**
     * Renaming a constant changes what name() and valueOf give.
     */
    ERROR,
    NOT_COMPLIANT,
    COMPLIANT,
    NOT_APPLICABLE,
    UNKNOWN
}
