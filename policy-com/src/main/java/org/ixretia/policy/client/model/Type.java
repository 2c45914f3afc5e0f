package org.ixretia.policy.client.model;

/**
 * Kind of a validation execution: one source against technical policies, or a policy report.
 */
public enum Type {
    /**
     * This is a separate type from Resource.Role.POLICY_REPORT despite the shared name.
     */
    ADHOC,
    POLICY_REPORT
}
