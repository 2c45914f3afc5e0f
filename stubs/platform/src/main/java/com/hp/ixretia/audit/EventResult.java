/*
 * Stand-in for the platform's audit subsystem (com.hp.ixretia.audit).
 */
package com.hp.ixretia.audit;

/**
 * Outcome recorded with an audit event.
 */
public enum EventResult {
    INFO,
    ERROR
}
