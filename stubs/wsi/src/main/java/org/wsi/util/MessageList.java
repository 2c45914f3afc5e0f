/*
 * Stand-in for the WS-I Testing Tools class org.wsi.util.MessageList.
 */
package org.wsi.util;

/**
 * Messages of the WS-I test tools. The stand-in has no message bundle: it always answers the default.
 */
public class MessageList {

    /**
     * @param key the message key
     * @param defaultMessage the text to use when the key is unknown
     * @return the message
     */
    public String getMessage(String key, String defaultMessage) {
        return defaultMessage;
    }
}
