/*
 * Stand-in for the platform's audit subsystem (com.hp.ixretia.audit): the audit trail is the log.
 */
package com.hp.ixretia.audit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records audit events in the audit trail (here, the log category <code>audit</code>).
 */
public final class EventDispatcher {

    private static final Log log = LogFactory.getLog("audit");

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private EventDispatcher() {
    }

    public static EventDispatcher instance() {
        return INSTANCE;
    }

    public void fireEvent(Event event) {
        log.info(event);
    }
}
