/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.log.Log.
 */
package org.wsi.test.log;

/**
 * A log of the messages exchanged with a service.
 */
public class Log {

    /**
     * @return a new, empty message entry
     */
    public MessageEntry createLogEntry() {
        return new MessageEntry();
    }
}
