package com.ixretia.policy.validation.listeners;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.policy.validation.AssertionStatistics;

/**
 * AssertionStatistics implementation, which enables setting of passed and increase of failed assertions count.
 */
public class AssertionStatisticsImpl implements AssertionStatistics {

    /**
     * Count of passed assertions.
     */
    private int passedAssertionsCount = 0;

    /**
     * Maps failed assertions counts by severity
     */
    private Map<Integer, Integer> failedAssertionCountMap = new HashMap<Integer, Integer>();

    /**
     * Increases failed assertions count for given severity number.
     * @param severity severity number
     */
    public void incrementFailedAssertionsCount(int severity) {

        // A severity seen for the first time has no entry yet, so its count starts at 1 in the
        // else branch.
        Integer key = new Integer(severity);
        Integer count = failedAssertionCountMap.get(key);

        if (count != null) {
            failedAssertionCountMap.put(key, new Integer(count.intValue() + 1));
        } else {
            failedAssertionCountMap.put(key, new Integer(1));
        }
    }

    /**
     * Returns number of failed assertions of given severity.
     * @param severity severity level
     * @return number of failed assertions of given severity
     */
    public int getFailedAssertionsCount(int severity) {

        Integer count;
        // A severity that was never incremented has no entry and reports 0, never null.
        if ((count = failedAssertionCountMap.get(severity)) != null) {
            return count.intValue();
        } else {
            return 0;
        }
    }

    /**
     * Returns number of passed assertions.
     * @return number of passed assertions
     */
    public int getPassedAssertionsCount() {
        return passedAssertionsCount;
    }

    /**
     * Sets number of passed assertions.
     * @param passedAssertionsCount number of passed assertions
     */
    public void setPassedAssertionsCount(int passedAssertionsCount) {
        // The passed count is replaced as a whole, not added to, so the last call wins.
        this.passedAssertionsCount = passedAssertionsCount;
    }
}
