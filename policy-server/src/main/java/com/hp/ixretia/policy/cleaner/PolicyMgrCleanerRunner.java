/*
 * Runs one cleanup pass: it reads the time-to-live in days from the configuration and deletes
 * validation executions started at or before now minus that span. Both setters must be called
 * before run.
 */
package com.hp.ixretia.policy.cleaner;

import com.hp.ixretia.sc.cleaner.CleanerRunner;
import com.hp.ixretia.sc.cleaner.CleanerUtil;

public class PolicyMgrCleanerRunner implements CleanerRunner {
    private PolicyMgrCleanerDao cleanerDao;
    private PolicyMgrCleanerConfiguration configuration;

    public void setCleanerDao(PolicyMgrCleanerDao cleanerDao) {
        this.cleanerDao = cleanerDao;
    }

    public void setConfiguration(PolicyMgrCleanerConfiguration configuration) {
        this.configuration = configuration;
    }

    public void run() {
        Long daysTtl = configuration.getProperty(PolicyMgrCleanerConstants.VALIDATION_EXECUTIONS_TTL);

        // With the default of 30, the cutoff is the current time minus 30 days in milliseconds.
        cleanerDao.execute(System.currentTimeMillis() - CleanerUtil.daysToMillis(daysTtl));
    }
}
