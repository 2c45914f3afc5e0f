/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.cleaner).
 */
package com.hp.ixretia.sc.cleaner;

/**
 * Helpers of cleaner jobs.
 */
public final class CleanerUtil {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private CleanerUtil() {
    }

    /**
     * @return the length of that many days in milliseconds
     */
    public static long daysToMillis(Long days) {
        return days * DAY;
    }
}
