/*
 * Stand-in for the platform's utility library (com.hp.ixretia.lang).
 */
package com.hp.ixretia.lang;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return the class and the fields of an object, read by reflection
     */
    public static String createToString(Object object) {
        return ToStringBuilder.reflectionToString(object);
    }
}
