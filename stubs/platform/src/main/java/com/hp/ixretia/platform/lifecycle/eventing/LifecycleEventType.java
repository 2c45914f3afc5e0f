/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.eventing).
 */
package com.hp.ixretia.platform.lifecycle.eventing;

/**
 * Lifecycle events.
 */
public enum LifecycleEventType {
    NEXT_STAGE_SELECTED
}
