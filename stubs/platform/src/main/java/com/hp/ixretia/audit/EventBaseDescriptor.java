/*
 * Stand-in for the platform's audit subsystem (com.hp.ixretia.audit).
 */
package com.hp.ixretia.audit;

/**
 * The id range and category of a family of audit events.
 */
public class EventBaseDescriptor {

    private final long baseId;

    private final String category;

    public EventBaseDescriptor(long baseId, String category) {
        this.baseId = baseId;
        this.category = category;
    }

    public long getBaseId() {
        return baseId;
    }

    public String getCategory() {
        return category;
    }
}
