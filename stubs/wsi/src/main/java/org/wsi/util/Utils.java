/*
 * Stand-in for the WS-I Testing Tools class org.wsi.util.Utils.
 */
package org.wsi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers of the WS-I test tools.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return the current time as an xsd:dateTime in UTC
     */
    public static String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
