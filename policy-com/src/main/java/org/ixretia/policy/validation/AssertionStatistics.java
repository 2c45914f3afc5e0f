package org.ixretia.policy.validation;

/**
 * Interface for assertions statistics
 */
public interface AssertionStatistics {

    /**
     * Get failed assert count
     * 
     * @param level
     *            assertion level
     * @return failed assert count
     */
    public int getFailedAssertionsCount(int level);

    /**
     * Get successful assert count
     * 
     * @return passed assert count
     */
    public int getPassedAssertionsCount();
}
