/*
 * Stand-in for the platform's audit subsystem (com.hp.ixretia.audit).
 */
package com.hp.ixretia.audit;

/**
 * Creates audit events; the id of an event is the base id of its family plus the ordinal of its type.
 */
public class EventFactory {

    public Event createEvent(EventBaseDescriptor base, Enum<?> type, EventResult result, String resource,
                             String message) {
        return new Event(base.getBaseId() + type.ordinal(), base.getCategory(), result, resource, message);
    }
}
