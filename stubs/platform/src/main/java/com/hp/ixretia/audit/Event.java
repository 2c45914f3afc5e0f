/*
 * Stand-in for the platform's audit subsystem (com.hp.ixretia.audit).
 */
package com.hp.ixretia.audit;

/**
 * An audit trail entry.
 */
public class Event {

    private final long id;

    private final String category;

    private final EventResult result;

    private final String resource;

    private final String message;

    public Event(long id, String category, EventResult result, String resource, String message) {
        this.id = id;
        this.category = category;
        this.result = result;
        this.resource = resource;
        this.message = message;
    }

    public String toString() {
        return id + " " + category + " " + result + " [" + resource + "] " + message;
    }
}
