package com.ixretia.policy.db;

/**
 * Represents database work that needs to recover from deadlocks
 */
public abstract class DeadlockSafeBlock<T> {

	/**
	 * Executes the SQL work
	 * @return result of the work
	 */
    public abstract T doWork();
    
    /**
     * Executes right before retrying the operation. Optional method for implementors
     */
    public void beforeRetry() {};
}
