package com.ixretia.policy.db;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.ixretia.policy.localization.L10n;

/**
 * Provides execution helper method for database work that does retry on deadlock situation
 */
public class DeadlockSafeRunner {

    private final static Log cat = LogFactory.getLog(DeadlockSafeRunner.class);

    /**
     * Defines how many deadlock should be corrected by retrying the operation
     */
    private int deadlockRetryCount;
    /**
     * Bounds of the random wait before a retry, in milliseconds. When both are zero, the retry
     * runs without waiting.
     */
    private long deadlockMinWaitTime;
    private long deadlockMaxWaitTime;
    private String databaseType;
    private TransactionTemplate transactionTemplate;

    /**
     * Sets the maximum number of deadlocks that should be corrected by retrying the action.
     *
     * @param deadlockRetryCount
     */
    @Required
    public void setDeadlockRetryCount(int deadlockRetryCount) {
        this.deadlockRetryCount = deadlockRetryCount;
    }

    @Required
    public void setDeadlockMinWaitTime(long deadlockMinWaitTime) {
        this.deadlockMinWaitTime = deadlockMinWaitTime;
    }

    @Required
    public void setDeadlockMaxWaitTime(long deadlockMaxWaitTime) {
        this.deadlockMaxWaitTime = deadlockMaxWaitTime;
    }
    
    @Required
    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }
    
    @Required
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
	}

	private static final Random randomGenerator = new Random();

    /**
     * Executes database work described by an instance of DeadlockSafeBlock 
     *
     * @return result object returned by doWork() method of block param
     */
    @Transactional(propagation = Propagation.NEVER)
    public <T> T runDeadlockSafe(String name, final DeadlockSafeBlock<T> block)
    {
        // Each attempt runs in its own transaction from the template, so a deadlocked attempt is
        // rolled back as a whole before the block runs again. NEVER rejects a call made inside an
        // active transaction.
        int deadlockCount = 0;

        cat.debug("Starting deadlock safe block "+name);
        while (true) {
            try {
                final TransactionCallback callback = new TransactionCallback() {
                    public Object doInTransaction(TransactionStatus status) {
                        return block.doWork();
                    }
                };
                T retVal = (T)transactionTemplate.execute(callback);
                cat.debug("-> done deadlock safe block "+name);
                return retVal;
            } catch (DataAccessException e) {
                // Only locking problems are retried. Any other data access error propagates at
                // once.
                if (!isLockingProblem(e)) {
                    throw e;
                }

                deadlockCount++;
                if (cat.isWarnEnabled()) {
                    cat.warn(new L10n("dbreport.deadlock.warning").arg(name).arg(e.getMessage()).getString());
                }

                // deadlockRetryCount counts retries, not attempts: with 3 the block runs at most
                // four times, and with 0 it runs once.
                if (deadlockCount <= deadlockRetryCount) {
                	// Called only when another attempt follows, so the block can reset state left
                	// by the failed one.
                	block.beforeRetry();
                    
                    if (deadlockMinWaitTime > 0 || deadlockMaxWaitTime > 0) {
                        try { 
                            long waitTime;
                            synchronized (randomGenerator) {
                                // With min 100 and max 500 the wait falls between 100 and 499 ms.
                                // If max is not above min, the wait is exactly min.
                                long waitRange = deadlockMaxWaitTime - deadlockMinWaitTime;
                                waitTime = deadlockMinWaitTime + (waitRange > 0 ? randomGenerator.nextInt((int) waitRange) : 0);
                            }

                            Thread.sleep(waitTime); 
                        } catch (InterruptedException ie) {
                            // interrupted: give up as when the retries run out
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                    
                    if (cat.isDebugEnabled()) cat.debug("RETRY DEADLOCKED OPERATION ("+name+") - #" + deadlockCount);
                } else {
                    if (cat.isDebugEnabled())
                        cat.debug("DEADLOCK (" + name + ") has reached the maximum retry count. Action is going to fail.");
                    //given up, rethrow
                    throw e;
                }
            }
        }
    }

    /**
     * Figure out if the exception is about locking problem in the database
     *
     * @param exception
     * @return true if error is about locking problem
     */
    private boolean isLockingProblem(DataAccessException exception) {
        // Spring reports deadlocks and lock acquisition failures as subclasses of
        // ConcurrencyFailureException.
        if (exception instanceof ConcurrencyFailureException) {
        	return true;
        } else if (exception instanceof BadSqlGrammarException && DbType.MSSQL.getValue().equals(databaseType)) {
        	// On MSSQL a distributed transaction failure is reported with a specific error code
        	final int DISTRIBUTED_TX_COMPLETED = 8525;
        	BadSqlGrammarException e = (BadSqlGrammarException) exception;
        	// Any other grammar error is not retried, and neither is this code on other database
        	// types.
        	if (e.getSQLException() != null && e.getSQLException().getErrorCode() == DISTRIBUTED_TX_COMPLETED) {
        		return true;
        	}
        }
        return false;
    }
}
