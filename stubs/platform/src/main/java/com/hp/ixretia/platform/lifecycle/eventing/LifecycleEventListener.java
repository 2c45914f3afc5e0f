/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.eventing).
 */
package com.hp.ixretia.platform.lifecycle.eventing;

import com.hp.ixretia.platform.lifecycle.GovernanceRecord;

/**
 * Receives the lifecycle events that its {@link LifecycleEventListenerDescriptor} names.
 */
public interface LifecycleEventListener {

    void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord);
}
