/*
 * Holds the key and default, 30, for the validation-execution time-to-live, which the runner reads
 * as days.
 */
package com.hp.ixretia.policy.cleaner;

public class PolicyMgrCleanerConstants {
    public static final String VALIDATION_EXECUTIONS_TTL = "policymgr.validation.reports.ttl";
    public static final Long VALIDATION_EXECUTIONS_TTL_DEFAULT = 30L;

    private PolicyMgrCleanerConstants() {
    }
}
