/*
 * Deletes old validation execution records with a single HQL bulk delete inside a required
 * transaction, and returns the number of rows affected.
 */
package com.hp.ixretia.policy.cleaner;

import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;

import org.apache.commons.lang.Validate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PolicyMgrCleanerDao extends BasicHibernateDao {
    private final static String P_SINCE_TIME = "since_time";
    /**
     * Deletes executions started at or before the cutoff. It keeps any execution that owns a
     * result which another result points to through a resultId that differs from that result's own
     * id.
     */
    private final static String HQL_DELETE_OLD_VALIDATION_EXECUTION_RECORDS = "DELETE FROM ValidationExecution ve" +
            " WHERE (ve.startTime <= :" + P_SINCE_TIME + ")" +
            " AND" +
            " NOT EXISTS (SELECT 1 FROM ValidationResult vrRef, ValidationResult vrReal WHERE vrRef.resultId <> vrRef.id AND vrRef.resultId = vrReal.id AND ve.id = vrReal.validationExecution.id)"
            ;

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public int execute(long sinceMs) {
        // A negative cutoff throws IllegalArgumentException before the delete runs.
        Validate.isTrue(sinceMs >= 0);
        return executeUpdate(HQL_DELETE_OLD_VALIDATION_EXECUTION_RECORDS,
                new String[]{P_SINCE_TIME},
                new Object[]{sinceMs});
    }
}
