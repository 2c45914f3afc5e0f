/*
 * Reads and writes two compliance-status tables through Spring's HibernateTemplate: one current
 * status per artifact (ComplianceStatusCurrent), and one status per artifact and policy
 * (ComplianceStatusByPolicyCurrent). Each public method wraps its work in a HibernateCallback, so
 * it runs on the template's session. The class-level attribute requires a read-write transaction
 * unless a method declares readOnly. Single-row lookups detach the loaded entity from the session,
 * so callers can change it without the change being flushed back. Two methods compare stored
 * validation times with the latest change timestamps in ry_resource to decide whether a status is
 * stale.
 */
package com.ixretia.policy.db;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.ixretia.policy.localization.L10n;

/**
 * Data access for the validation status.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ComplianceStatusDaoImpl extends BasicHibernateDao implements ComplianceStatusDao {
    private static final Log cat = LogFactory.getLog(ComplianceStatusDaoImpl.class);
    
    //Parameter names
    private static final String ARTIFACT = "artifactUuid";
    /**
     * POLICY is a Criteria property name on ComplianceStatusByPolicyCurrent. ARTIFACT is both a
     * Criteria property name and the named parameter of HQL_GET_COMPLIANCE_STATUS_BY_UUID, so its
     * text must match the entity mapping and that query.
     */
    private static final String POLICY = "policyUuid";
    private static final String P_START_TIME = "startTime";
    private static final String A_TIME = "a_time";
    
    /**
     * Native SQL that joins current status rows with ry_resource by uuid. The LEFT JOIN keeps
     * status rows that have no resource row, and then m_change_timestamp comes back null. Rows are
     * read by index, so the column order here must match the reads in getObsoleteStatusesByString.
     */
    private static final String SQL_OBSOLETE =
        "SELECT st.artifact, st.last_time, st.compliance, st.bp_total, st.bp_failed, st.lc_total, st.lc_failed," +
        " st.lc_warning, rs.m_change_timestamp" +
        " FROM pm_compStatusCurrent st LEFT JOIN ry_resource rs ON st.artifact = rs.uuid" +
        " WHERE st.artifact IN (:artifactUuid)";

    /**
     * Yields a single value: the newest change timestamp among the given resources, or null when
     * none of them match.
     */
    private static final String SQL_ARTIFACT_TIME = "SELECT MAX(m_change_timestamp) FROM ry_resource WHERE uuid IN (:artifactUuids)";
    private static final String HQL_GET_COMPLIANCE_STATUS_BY_UUID = "FROM ComplianceStatusByPolicyCurrent cs WHERE cs.artifactUuid = :artifactUuid";

    /**
     * Counts by-policy rows of the given artifacts that were validated strictly before targetTime;
     * a count of zero means every matching row is at or after it.
     */
    private static final String HQL_COMPSTATUS_TIME_CHECK = "SELECT COUNT(*) FROM ComplianceStatusByPolicyCurrent " +
  		"WHERE artifactUuid IN (:artifactUuids) AND validationTime < :targetTime";

    /**
     * A bulk HQL delete with no WHERE clause removes every ComplianceStatusCurrent row. It runs
     * directly in the database and does not touch entities already loaded in the session.
     */
    private static final String HQL_DELETE_FROM_COMPSTATUSCURRENT = "DELETE FROM ComplianceStatusCurrent";
    private static final String HQL_DELETE_FROM_COMPSTATUSCURRENT_BY_ARTIFACTS = "DELETE FROM ComplianceStatusCurrent WHERE artifactUuid IN (:artifactUuids)";
    private static final String HQL_DELETE_FROM_COMPSTATUSBYPOLICYCURRENT_BY_ARTIFACTS = "DELETE FROM ComplianceStatusByPolicyCurrent WHERE artifactUuid IN (:artifactUuids)";

    
    /**
     * Looks up the one current status of an artifact through Criteria. It returns null when no row
     * matches, and Hibernate's uniqueResult throws when more than one does. A null or empty UUID
     * is rejected before the session is used.
     */
    public ComplianceStatusCurrent getComplianceStatus(final String artifactUuid) {
        if ((artifactUuid == null) || (artifactUuid.length() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuid));
        }

        return (ComplianceStatusCurrent) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Criteria criteria = session.createCriteria(ComplianceStatusCurrent.class);
                    criteria.add(Restrictions.eq(ARTIFACT, artifactUuid));
                    ComplianceStatusCurrent status = (ComplianceStatusCurrent) criteria.uniqueResult();
                    // Detaching the entity means later setter calls on the returned object are not
                    // written back when the session flushes.
                    session.evict(status);
                    return status;
                }
            }
        );
    }
    
    /**
     * Performs the same lookup as getComplianceStatus. It then marks the status obsolete when the
     * status was computed before the newest change of any artifact in dependsOnArtifacts.
     */
    public ComplianceStatusCurrent getObsoleteComplianceStatus(@NotNull final String artifactUuid, @NotNull final Collection<String> dependsOnArtifacts) {
        if ((artifactUuid == null) || (artifactUuid.length() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuid));
        }

        return (ComplianceStatusCurrent) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Criteria criteria = session.createCriteria(ComplianceStatusCurrent.class);
                    criteria.add(Restrictions.eq(ARTIFACT, artifactUuid));
                    ComplianceStatusCurrent status = (ComplianceStatusCurrent) criteria.uniqueResult();
                    session.evict(status);
                    
                    // The native query runs in the same session and transaction as the Criteria
                    // lookup above.
                    Query query = session.createSQLQuery(SQL_ARTIFACT_TIME);
                    query.setParameterList("artifactUuids", dependsOnArtifacts, Hibernate.STRING);
                    Object changeTime = query.uniqueResult();
                    
                    // The obsolete flag is left unchanged when no dependency has a timestamp, no
                    // status exists, or the status has no last time. Example: lastTime 1000 and
                    // newest change 1500 give obsolete true, while equal values give false. The
                    // value goes through toString because its numeric type depends on the JDBC
                    // driver.
                    if ((changeTime != null) && (status != null) && (status.getLastTime() != null)) {
                        status.setObsolete(status.getLastTime() < new Long(changeTime.toString()));
                    }
                    
                    return status;
                }
            }
        );
    }

    /**
     * Fetches current statuses for many artifacts with one IN restriction. The list is passed to
     * Restrictions.in without any argument check.
     */
    public List<ComplianceStatusCurrent> getCompStatuses(final List<String> artifactUuids) {
        return (List<ComplianceStatusCurrent>) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Criteria criteria = session.createCriteria(ComplianceStatusCurrent.class);
                    criteria.add(Restrictions.in(ARTIFACT, artifactUuids));
                    List<ComplianceStatusCurrent> status = criteria.list();
                    session.evict(status);
                    return status;
                }
            }
        );
    }

    /**
     * Fetches the status of one artifact under one policy. Both UUIDs must be non-empty, and both
     * checks throw with the same message key, using the offending value as the argument.
     */
    public ComplianceStatusByPolicyCurrent getComplianceStatusByPolicy(final String artifactUuid, final String policyUuid) {
        if ((artifactUuid == null) || (artifactUuid.length() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuid));
        }
        
        if ((policyUuid == null) || (policyUuid.length() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(policyUuid));
        }

        return (ComplianceStatusByPolicyCurrent) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Criteria criteria = session.createCriteria(ComplianceStatusByPolicyCurrent.class);
                    criteria.add(Restrictions.eq(ARTIFACT, artifactUuid));
                    criteria.add(Restrictions.eq(POLICY, policyUuid));
                    
                    ComplianceStatusByPolicyCurrent status = (ComplianceStatusByPolicyCurrent) criteria.uniqueResult();
                    // Eviction runs only for a found entity; a missing row reaches the caller as
                    // null.
                    if (status != null) {
                        session.evict(status);
                    }
                    return status;
                }
            }
        );
    }

    /**
     * Retrieves current statuses of the given artifacts together with the change time of the artifacts.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public List<ComplianceStatusCurrent> getObsoleteStatusesByString(final List<String> artifactUuids) {
        // At least one UUID is required, and the check runs before any query is built.
        if ((artifactUuids == null) || (artifactUuids.size() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuids));
        }

        return (List<ComplianceStatusCurrent>) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    List<ComplianceStatusCurrent> statuses = new ArrayList<ComplianceStatusCurrent>();
                    
                    Query query = session.createSQLQuery(SQL_OBSOLETE);
                    query.setParameterList("artifactUuid", artifactUuids, Hibernate.STRING);
                    // Each row is an Object[] in SQL_OBSOLETE column order. The constructor below
                    // receives column 0 (artifact), 1 (last_time), 2 (compliance), 5 to 7
                    // (lc_total, lc_failed, lc_warning) and 8 (m_change_timestamp), each converted
                    // through its string form.
                    List<Object[]> results = query.list();
                    
                    if (results != null) {
                        for (Object object : results) {
                            Object[] result = (Object[]) object;
                            ComplianceStatusCurrent status = new ComplianceStatusCurrent(
                                result[0].toString(),
                                new Long(result[1].toString()),
                                Integer.parseInt(result[2].toString()),
                                new Long(result[5].toString()),
                                new Long(result[6].toString()),
                                new Long(result[7].toString()),
                                new Long(result[8].toString()).longValue());
                            statuses.add(status);
                        }
                    }
                    
                    session.evict(statuses);
                    return statuses;
                }
            }
        );
    }
    
    
    /**
     * Lists every per-policy status of one artifact through HQL. Unlike the single-row lookups,
     * these entities are returned without eviction and stay attached to the session.
     */
    public List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(final String artifactUuid) {
        if ((artifactUuid == null) || (artifactUuid.length() < 1)) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuid));
        }

        return (List<ComplianceStatusByPolicyCurrent>) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Query q = createQuery(session, HQL_GET_COMPLIANCE_STATUS_BY_UUID);
                    q.setParameter(ARTIFACT, artifactUuid, Hibernate.STRING);
                    return q.list();
                }
            }
        );
    }

    /**
     * Empties the whole current-status table, logs at debug level how many rows the bulk delete
     * removed, and returns that count.
     */
    public int deleteOldStatusCurrent() {
        return getHibernateTemplate().execute(
            new HibernateCallback<Integer>() {
                public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                    return deleteOldStatusCurrentImpl(session);
                }
            }
        );
    }

    private static int deleteOldStatusCurrentImpl(Session session) {
        Query query = session.createQuery(HQL_DELETE_FROM_COMPSTATUSCURRENT);

        int deletedCount = query.executeUpdate();

        if (cat.isDebugEnabled()) {
            cat.debug("STATUS-CURRENT-CLEANER: deleted records: " + deletedCount);
        }

        return deletedCount;
    }


    /**
     * Deletes one by-policy status entity through the session. The entity must carry an identifier
     * that Hibernate can delete by.
     */
    public void deleteOldStatusCurrent(final ComplianceStatusByPolicyCurrent status) {
        getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    deleteOldStatusCurrentImpl(session, status);
                    return null;
                }
            }
        );
    }

    private static void deleteOldStatusCurrentImpl(Session session, ComplianceStatusByPolicyCurrent status) {
        session.delete(status);
    }

    /**
     * session.save schedules an insert of the by-policy status and assigns its identifier.
     */
    public void createNewValidationStatus(final ComplianceStatusByPolicyCurrent status) {
        getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    createNewValidationStatusImpl(session, status);
                    return null;
                }
            }
        );
    }

    private static void createNewValidationStatusImpl(Session session, ComplianceStatusByPolicyCurrent status) {
        session.save(status);
    }

    /**
     * saveOrUpdate decides between insert and update from whether Hibernate treats the status as
     * new, so this one call covers both cases.
     */
    public void saveOrUpdateComplianceStatusCurrent(final ComplianceStatusCurrent status) {
        getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    session.saveOrUpdate(status);
                    return null;
                }
            }
        );
    }

    /**
     * The read-only transaction overrides the class-level read-write attribute. The result holds
     * the by-policy rows of the given artifacts, still attached to the session.
     */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly=true)
    public List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrents(final List<String> artifactUuids) {
        return (List<ComplianceStatusByPolicyCurrent>) getHibernateTemplate().execute(new HibernateCallback() {
            public List<ComplianceStatusByPolicyCurrent> doInHibernate(Session session) throws HibernateException,
                    SQLException {
                return getComplianceStatusByPolicyCurrentsImpl(session, artifactUuids);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrentsImpl(Session session, List<String> artifactUuids) {
        Criteria criteria = session.createCriteria(ComplianceStatusByPolicyCurrent.class);
        criteria.add(Restrictions.in(ARTIFACT, artifactUuids));
        return (List<ComplianceStatusByPolicyCurrent>) criteria.list();
    }

    /**
     * Loads every row of the by-policy table with no filter, inside a read-only transaction.
     */
    @Transactional(readOnly=true)
    public List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrents() {
        return (List<ComplianceStatusByPolicyCurrent>) getHibernateTemplate().execute(new HibernateCallback() {
            public List<ComplianceStatusByPolicyCurrent> doInHibernate(Session session) throws HibernateException, SQLException {
                    return getComplianceStatusByPolicyCurrentsImpl(session);
            }
        });

    }

    @SuppressWarnings("unchecked")
    private static List<ComplianceStatusByPolicyCurrent> getComplianceStatusByPolicyCurrentsImpl(Session session) {
        Criteria criteria = session.createCriteria(ComplianceStatusByPolicyCurrent.class);
        return (List<ComplianceStatusByPolicyCurrent>) criteria.list();
    }

    /**
     * Returns true when no by-policy row of the given artifacts has a validationTime before
     * targetTime. Artifacts without any row do not count against the result, so an artifact never
     * validated still yields true.
     */
    @Transactional(readOnly=true)
    public boolean allRecordsAreNewerOrEqualTo(final Collection<String> artifactUuids, final Long targetTime) {
        return (Boolean) getHibernateTemplate().execute(
            new HibernateCallback() {
                public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                    return allRecordsAreNewerOrEqualToImpl(session, artifactUuids, targetTime);
                }
            }
        );
    }

    /**
     * Bulk-deletes every by-policy row of the given artifacts in one HQL statement, without going
     * through entities loaded in the session.
     */
    public void deleteComplianceStatusByPolicyCurrents(final Collection<String> artifactUuids) {
        getHibernateTemplate().execute(
            new HibernateCallback<Void>() {
                public Void doInHibernate(Session session) throws HibernateException, SQLException {
                    Query query = session.createQuery(HQL_DELETE_FROM_COMPSTATUSBYPOLICYCURRENT_BY_ARTIFACTS);
                    query.setParameterList("artifactUuids", artifactUuids, Hibernate.STRING);
                    query.executeUpdate();
                    return null;
                }
            }
        );
    }

    /**
     * Same bulk delete as above, applied to the current-status table for the given artifacts.
     */
    public void deleteComplianceStatusCurrents(final Collection<String> artifactUuids) {
        getHibernateTemplate().execute(
            new HibernateCallback<Void>() {
                public Void doInHibernate(Session session) throws HibernateException, SQLException {
                    Query query = session.createQuery(HQL_DELETE_FROM_COMPSTATUSCURRENT_BY_ARTIFACTS);
                    query.setParameterList("artifactUuids", artifactUuids, Hibernate.STRING);
                    query.executeUpdate();
                    return null;
                }
            }
        );
    }

    private static boolean allRecordsAreNewerOrEqualToImpl(Session session, Collection<String> artifactUuids, Long targetTime) {
        Query query = session.createQuery(HQL_COMPSTATUS_TIME_CHECK);
        query.setParameterList("artifactUuids", artifactUuids, Hibernate.STRING);
        query.setLong("targetTime", targetTime);
        
        // HQL COUNT(*) yields a Long. Example: with targetTime 2000, row times 1500 and 2500 give
        // a count of 1 and false, while 2000 and 2500 give 0 and true.
        Long csCount = (Long) query.uniqueResult();
        return csCount == 0;
    }
    
    private static Query createQuery(Session session, String queryString) {
        return session.createQuery(queryString);
    }
}
