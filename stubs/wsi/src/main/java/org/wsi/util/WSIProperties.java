/*
 * Stand-in for the WS-I Testing Tools class org.wsi.util.WSIProperties.
 */
package org.wsi.util;

import java.util.Properties;

/**
 * Properties of the WS-I test tools that hold for the current thread.
 */
public final class WSIProperties {

    private static final ThreadLocal<Properties> PROPERTIES = new ThreadLocal<Properties>();

    private WSIProperties() {
    }

    /**
     * @return the properties of the current thread, or null when none are set
     */
    public static Properties getThreadLocalProperties() {
        return PROPERTIES.get();
    }

    /**
     * @param properties the properties of the current thread, null to remove them
     */
    public static void setThreadLocalProperties(Properties properties) {
        if (properties == null) {
            PROPERTIES.remove();
        } else {
            PROPERTIES.set(properties);
        }
    }
}
