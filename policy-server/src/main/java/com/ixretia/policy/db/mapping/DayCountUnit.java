/*
 * Four calendar units, declared from smallest to largest, so their ordinals run 0 to 3.
 */
package com.ixretia.policy.db.mapping;

public enum DayCountUnit {
    DAY,
    WEEK,
    MONTH,
    YEAR
}
