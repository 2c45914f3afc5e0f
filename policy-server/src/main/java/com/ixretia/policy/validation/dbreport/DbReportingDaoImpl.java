package com.ixretia.policy.validation.dbreport;

import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.db.DatabaseException;
import com.ixretia.policy.db.DatabaseHelper;
import com.ixretia.policy.db.DbType;
import com.ixretia.policy.db.DeadlockSafeBlock;
import com.ixretia.policy.db.MappingConstants;
import com.ixretia.policy.util.ExceptionHelper;
import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.Result;
import com.ixretia.policy.validation.ServerValidationImpl;
import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.ValidationRequest;
import com.ixretia.policy.validation.ValidationStatus;
import com.ixretia.policy.validation.ValidationType;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ErrorAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ErrorStackTrace;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ExecutionStackTrace;
import com.ixretia.policy.validation.dbreport.persistence.mapping.OkAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.Resources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.TaskResources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidatedResources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationExecution;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationStackTrace;
import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.listeners.OkAssertionItem;
import com.ixretia.policy.validation.listeners.ResourceSet;
import com.ixretia.policy.validation.listeners.ValidatedAssertionItems;

import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.exception.SQLGrammarException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.AssertionStatistics;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceRole;

/**
 * ReportingDao implementation
 *
 */

@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class DbReportingDaoImpl extends BasicHibernateDao implements DbReportingDao {
    /**
     * Logger for deadlock and constraint retries, insertion progress and query tracing.
     */
    private static final Log cat = LogFactory.getLog(DbReportingDaoImpl.class);

    @Autowired
    private RepositoryService repositoryService;

    private IdentifierResolver identifierResolver;

    private String databaseType;

    /**
     * Compared with DbType.MSSQL to decide whether an SQLGrammarException counts as a unique-key
     * violation.
     */
    @Required
    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    @Required
    public void setIdentifierResolver(IdentifierResolver identifierResolver) {
        this.identifierResolver = identifierResolver;
    }

    /**
     * Each name must match a :name placeholder in the queries below. A mismatch shows up only when
     * the query is bound.
     */
    private static final String P_CURRENT_ID = "currentId";
    private static final String P_POLICY_REPORT_ID = "policyReportId";
    private static final String P_LIFECYCLE_UUID = "lifecycleUuid";
    private static final String P_EXECUTION_ID = "executionId";
    private static final String P_IDS = "ids";
    private static final String P_RESULT_ID = "resultID";
    private static final String P_SOURCE_ID = "sourceID";
    private static final String P_TP_IDS = "tpIds";
    private static final String P_NEWER_THAN = "newerThan";
    static final String P_VALIDATION_EXECUTION_ID       = "veId";
    private static final String P_VALIDATION_EXECUTION_UUID = "veUuid";
    static final String P_VALIDATION_EXECUTION_IDS      = "veIds";
    static final String P_VALIDATION_RESULT_ID          = "vrId";
    private static final String P_RESOURCE_ID           = "resourceId";
    private static final String P_VALIDATION_TIME       = "vtime";

    private static final String VALIDATION_EXECUTION_ALIAS = "ve";
    private static final String VALIDATION_RESULT_ALIAS = "vr";
    /**
     * Same text as VALIDATION_RESULT_ALIAS because HQL_GET_VALIDATED_RESOURCES aliases
     * ValidatedResources as vr. setLockMode refers to rows by this alias.
     */
    private static final String VALIDATION_RESOURCES_ALIAS = "vr";
    private static final String ASSERTIONS_ALIAS = "a";
    static final String A_EXECUTION_ID           = "a_execId";

    /**
     * Positional parameter, bound with setString(0, ...).
     */
    private static final String HQL_GET_RESOURCE_BY_URL = "FROM Resources r WHERE r.resourceUrl = ?";

    /**
     * Returns the current result together with every result still flagged last for the same source
     * and TP id list without a policy report. The current row is matched by id, so it is included
     * even without a last flag.
     */
    private static final String HQL_GET_OLD_RESULTS_WITH_LAST_FLAG_PLUS_CURRENT =                  // no PR
            "FROM ValidationResult vr WHERE (vr.id = :currentId) OR (vr.source.id = :sourceID AND vr.tpIds = :tpIds AND vr.last = TRUE AND vr.policyReport IS NULL)";
    private static final String HQL_GET_OLD_RESULTS_WITH_LAST_FLAG_PLUS_CURRENT_POLICY_REPORT =    // PR set
            "FROM ValidationResult vr WHERE (vr.id = :currentId) OR (vr.source.id = :sourceID AND vr.tpIds = :tpIds AND vr.last = TRUE AND vr.policyReport.id = :policyReportId)";
    /**
     * The parenthesis after OR is left open. updateLastFlagsForExecutionIfDoneImpl appends the
     * source, policy report and TP conditions and then closes it. This string alone is not valid
     * HQL.
     */
    private static final String HQL_GET_OLD_EXECUTIONS_WITH_LAST_FLAG_PLUS_CURRENT =
            "FROM ValidationExecution ve WHERE (ve.id = :currentId) OR (ve.last = TRUE";
    /**
     * Only last-flagged results newer than the given time qualify, and only those with a result
     * code other than 2 and no error hint. Exactly one policy report variant and one lifecycle
     * variant from below are appended.
     */
    private static final String HQL_GET_LAST_RESULT =
            "FROM ValidationResult vr WHERE vr.source.id = :sourceID AND vr.validationTime > :newerThan AND vr.tpIds = :tpIds AND vr.last = TRUE AND vr.resultCode <> 2 AND vr.errorHint IS NULL";
    private static final String HQL_GET_LAST_RESULT_ADD_POLICY_REPORT = " AND vr.policyReport.id = :policyReportId";
    private static final String HQL_GET_LAST_RESULT_ADD_NO_POLICY_REPORT = " AND vr.policyReport.id IS NULL";
    private static final String HQL_GET_LAST_RESULT_ADD_LIFECYCLE = " AND vr.lifecycleUuid = :lifecycleUuid";
    private static final String HQL_GET_LAST_RESULT_ADD_NO_LIFECYCLE = " AND vr.lifecycleUuid IS NULL";

    private static final String HQL_REMOVE_OLD_LAST_FLAGS_OF_VR =
            "UPDATE ValidationResult vr SET vr.last = FALSE WHERE vr.id IN ( :ids )";

    private static final String HQL_REMOVE_OLD_LAST_FLAGS_OF_VE =
            "UPDATE ValidationExecution ve SET ve.last = FALSE WHERE ve.id IN ( :ids )";

    private static final String HQL_GET_VALIDATION_RESULT_ITEM_NO_POLICY_REPORT =
            "FROM ValidationResult vr WHERE vr.validationExecution.id = :executionId AND vr.source.id = :sourceID AND vr.tpIds = :tpIds AND vr.policyReport IS NULL";
    private static final String HQL_GET_VALIDATION_RESULT_ITEM_WITH_POLICY_REPORT =
            "FROM ValidationResult vr WHERE vr.validationExecution.id = :executionId AND vr.source.id = :sourceID AND vr.tpIds = :tpIds AND vr.policyReport.id = :policyReportId";

    private static final String HQL_GET_PASSED_ASSERTIONS_COUNT =
            "SELECT COUNT(a) FROM OkAssertions a WHERE a.validationResult.id = :vrId";

    /**
     * Grouping by severity, TP and assertion instance makes count(distinct severity) 1 in every
     * group. Summing rows per severity therefore counts distinct assertion instances, not
     * individual failures. Example: three error rows for the same TP and assertion at severity 2
     * add 1 to severity 2.
     */
    private static final String HQL_GET_FAILED_ASSERTIONS_COUNT_MAP =
            "SELECT severity as c1, count(distinct severity) FROM ErrorAssertions WHERE validationResult.id = :vrId GROUP BY severity, tpId, assertionInstId";

    private static final String HQL_GET_EXEC_ID_BY_UUID =
            "SELECT ve.id as a_execId FROM ValidationExecution ve WHERE ve.uuid = :veUuid";

    /**
     * Resources without a UUID are the ones outside the repository; rows are ordered by role. The
     * filter goes through the result's resultId, so resources of every result pointing at the
     * given id are returned.
     */
    private static final String HQL_GET_EXTERNAL_VALIDATED_RESOURCE_TIMES =
            "SELECT vr.resource.resourceUrl, vr.lastModificationTime " +
            "FROM ValidatedResources vr " +
            "WHERE vr.validationResult.resultId = :resultID AND vr.resource.resourceUuid IS NULL " +
            "ORDER BY vr.validationRole";

    private static final String HQL_GET_VALIDATED_RESOURCES = "FROM ValidatedResources vr WHERE vr.resource.id = :resourceId AND vr.validationResult.id = :vrId";

    private static final String HQL_GET_OK_ASSERTIONS =
            "FROM OkAssertions a WHERE a.validationExecution.id = :veId AND a.validationResult.id = :vrId";

    private static final String HQL_GET_ERROR_ASSERTIONS =
            "FROM ErrorAssertions a WHERE a.validationExecution.id = :veId AND a.validationResult.id = :vrId";

    private static final String HQL_GET_ERROR_ASSERTIONS_EAGER =
            "FROM ErrorAssertions a " +
            "left join fetch a.assertionDefResource adr " +
            "left join fetch a.tpResource tpr " +
            "left join fetch a.validationResult vr " +
            "left join fetch vr.source vrs " +
            "WHERE a.validationExecution.id = :veId AND a.validationResult.id = :vrId";

    private static final String HQL_GET_LAST_MODIF_TIME =
            "SELECT lastModificationTime FROM ValidationExecution ve WHERE ve.id = :veId";

    private static final String HQL_GET_VALIDATION_RESULT_IDS =
            "SELECT id FROM ValidationResult vr WHERE vr.validationExecution.id = :veId";

    /**
     * Native SQL across the reporting and repository tables. The names here are database table and
     * column names, not mapped entity names.
     */
    private static final String SQL_PART1_CHECK_SOURCES_UPTODATE_FROM =
            "SELECT COUNT(*) FROM pm_validatedResources vr " +
            "JOIN pm_resources r ON r.id = vr.resource_id " +
            "LEFT OUTER JOIN ry_resource rr ON r.resource_uuid = rr.uuid " +
            "LEFT OUTER JOIN ry_docRel dr ON dr.targetId = rr.id " +
            "LEFT OUTER JOIN rylf_governanceHistory lh ON lh.artifactUuid = r.resource_uuid";
    /**
     * Only repository resources, those with a UUID, are checked. A resource counts as changed when
     * its repository row is marked deleted or is missing, which the outer join yields as NULL. It
     * also counts as changed when any change, relation or governance timestamp is later than
     * :vtime.
     */
    private static final String SQL_PART2_CHECK_SOURCES_UPTODATE_WHERE =
            " WHERE vr.validation_result_id = :vrId " +
            "AND r.resource_uuid IS NOT NULL " + // do not check other then repository resources
            "AND ( " +
                "rr.m_deleted = '1' OR " +
                "rr.m_deleted IS NULL OR " +
                ":vtime < rr.m_change_timestamp OR " +
                ":vtime < dr.createdOn OR " +
                ":vtime < dr.obsoletedOn OR " +
                ":vtime < lh.validFrom" +
            ")";
    private static final String SQL_CHECK_SOURCES_UPTODATE =
            SQL_PART1_CHECK_SOURCES_UPTODATE_FROM + SQL_PART2_CHECK_SOURCES_UPTODATE_WHERE;


    /**
     * Get resource from DB. The method is thread safe.
     *
     * @param session   current session
     * @param cache      cache which is clearing for every newly started transaction
     * @param resourceURI resource uri
     * @return resource from DB or null
     */
    private static Resources queryResource(DbReportingApiCache cache, Session session, String resourceURI) {
        // Rows are read with a READ lock on alias r. A deadlock repeats the same query in the same
        // session.
        try {
            Query q = session.createQuery(HQL_GET_RESOURCE_BY_URL);
            q.setLockMode("r", LockMode.READ);
            Resources r = (Resources)q.setString(0, resourceURI).uniqueResult();
            // Caches URI to id, so getResourceId can skip this query for the rest of the
            // transaction.
            if (r != null) {
                // put Resource URI and ID into transaction cache
                cache.getResourceIdMap().put(resourceURI, r.getId());
            }
            return r;
        } catch (LockAcquisitionException e) {
            // the transaction was rolled back due to a deadlock => just try to execute the transaction again
            cat.debug("DEADLOCK DETECTED (ADD " + resourceURI + ")");
            return queryResource(cache, session, resourceURI);
        }
    }

    /**
     * Variant without a UUID, so a newly created row gets no repository path or artifact data.
     */
    Resources getResource(DbReportingApiCache cache, Session session, String resourceURI) {
        return getResource(cache, session, resourceURI, null);
    }

    /**
     * Get resource from cache or from DB if it is not in cache. The resource is saved in DB if it is
     * not found there. The method is thread safe.
     *
     * @param session   current session
     * @param cache      cache which is clearing for every newly started transaction
     * @param resourceURI resource URI
     * @param resourceUuid resource UUID - must be unique if not null
     * @return resource from cache or DB
     */
    private Resources getResource(DbReportingApiCache cache, Session session, String resourceURI, String resourceUuid) {
        // The URI is the lookup key and becomes the resourceUrl of a new row, so null is rejected
        // up front.
        if (resourceURI == null) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("resourceURI = null"));
        }

        // It might have already been cached and returned by queryResource()

        Resources r = queryResource(cache, session, resourceURI);
        if (r != null) {
            return r;
        }

        try {
            // not found => create new record
            r = new Resources();
            r.setResourceUrl(resourceURI);
            r.setResourceUuid(resourceUuid);
            // The repository is queried only when a UUID is given, and only for the name part of
            // the artifact.
            ArtifactBase a = (resourceUuid != null) ?
                    repositoryService.getArtifact(PropertiesUtil.toUuid(resourceUuid), new ArtifactPartSelector("name")) : null;
            if (a != null) {
                // resource is a repository artifact => store its path
                int i = resourceURI.indexOf('?');
                r.setResourcePath('/' + (i > 0 ? resourceURI.substring(0, i) : resourceURI));
                r.setResourceName(a.getStringProperty("name"));
                r.setArtifactType(a.get_artifactSdmName());
            } else {
                r.setResourcePath(null);
                r.setResourceName(getNameFromUri(resourceURI));
                r.setArtifactType(null);
            }
            // Flushing here makes the INSERT run inside this try. A deadlock or unique-key
            // violation is then caught below rather than at a later flush, and the generated id is
            // available for the cache.
            session.save(r);
            session.flush();

            // put Resource URI and ID into transaction cache
            cache.getResourceIdMap().put(resourceURI, r.getId());
            return r;
        } catch (LockAcquisitionException e) {
            // the transaction was rolled back due to a deadlock => just try to execute the transaction again
            cat.debug("DEADLOCK DETECTED (ADD " + resourceURI + ")");
            // !!! important recover
            if (r.getId() == null) {
                try {
                    session.evict(r);
                } catch (Exception ignoredEx) {
                    /* */
                }

            }
            // don't try to catch other errors - it is not clear, if transaction can be repeated
            return getResource(cache, session, resourceURI, resourceUuid);
        } catch (ConstraintViolationException e) {
            // JDBC update, before hibernate
            return handleConstraintViolationInGetResource(cache, session, resourceURI, resourceUuid, r);
        } catch (SQLGrammarException e) {
            // On MSSQL a unique-key violation can arrive as an SQLGrammarException. Only that case
            // is retried; any other grammar error propagates.
            if (isUniqueConstraintException(e)) {
                return handleConstraintViolationInGetResource(cache, session, resourceURI, resourceUuid, r);
            } else {
                throw e;
             }
        }
    }

    /**
     * Handle constraint violation exception. Throw away the newly created resource and create a new.
     *
     * @param cache the cache
     * @param session the session
     * @param resourceURI the resource URI
     * @param resourceUuid the resource UUID
     * @param r the newly created resource
     * @return the found resource
     */
    private Resources handleConstraintViolationInGetResource(DbReportingApiCache cache, Session session, String resourceURI, String resourceUuid, Resources r) {
        cat.debug("CONSTRAINT VIOLATION DETECTED AND HANDLED");
        // !!! important recover
        if (r.getId() == null) {
            try {
                session.evict(r);
            } catch (Exception ignoredEx) {
                /* */
            }
        }
        // don't try to catch other errors - it is not clear, if transaction can be repeated
        return getResource(cache, session, resourceURI, resourceUuid);
    }

    /**
     * Variant for callers that only know the URI; a row created through it has no UUID.
     */
    Long getResourceId(DbReportingApiCache cache, Session session, String resourceURI) {
        return getResourceId(cache, session, resourceURI, null);
    }

    /**
     * Get resource ID by resource URI.
     * @param session the session
     * @param cache the cache
     * @param resourceURI the resource URI
     * @param resourceUuid the resource UUID
     * @return the resource ID
     */
    private Long getResourceId(DbReportingApiCache cache, Session session, String resourceURI, String resourceUuid) {
        if (resourceURI == null) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("resourceURI = null"));
        }

        // shortcut for resources saved in cache
        Long id = cache.getResourceIdMap().get(resourceURI);
        // A cached id is used without touching the database. CleaningDSBlock.beforeRetry empties
        // the map when a transaction is retried.
        if (id != null) {
	        return id;
        } else {
            // A cache miss creates the Resources row when it is not found, so this lookup can
            // insert.
            return getResource(cache, session, resourceURI, resourceUuid).getId();
        }
    }

    /**
     * Get validation execution ID from its UUID.
     * @param uuid the execution UUID
     * @return the ID or <code>null</code> if none was found
     */
    @Transactional(readOnly = true)
    public Long getExecutionIdFromUuid(final String uuid) throws DataAccessException {
    	// A null UUID returns null without a query.
    	if (uuid == null) {
    		return null;
    	}

        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = createQuery(session, HQL_GET_EXEC_ID_BY_UUID);
            	query.setString(P_VALIDATION_EXECUTION_UUID, uuid);

            	// uniqueResult gives null when nothing matches and throws if several executions
            	// share the UUID.
            	return (Long) query.uniqueResult();
            }
        });
    }

    /**
     * Get sorted unique IDs of the resources with given URIs. Resources not found in DB are created.
     *
     * @param cache    cache which is clearing for every newly started transaction
     * @param session session
     * @param resourceURIs resource URIs
     * @param resourceUuids resource UUIDs matching the URIs or null
     * @return sorted array of resource IDs
     */
    private Long[] getResourceIds(DbReportingApiCache cache, Session session, String[] resourceURIs, String[] resourceUuids) {
        // A null array is rejected. resourceUuids, when given, is read at the same index as
        // resourceURIs, so it must be at least as long.
        if (resourceURIs == null) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("resourceURI = null"));
        }

        // The TreeSet drops duplicates and sorts, so the same TP set gives the same id list
        // whatever the request order. Example: URIs resolving to ids 7, 3, 7 yield [3, 7].
        SortedSet<Long> idSet = new TreeSet<Long>();
        for (int i = 0; i < resourceURIs.length; i++) {
            idSet.add(getResourceId(cache, session, resourceURIs[i], resourceUuids == null ? null : resourceUuids[i]));
        }
        return idSet.toArray(new Long[idSet.size()]);
    }

    /**
     * Update resource intelligently. The method is thread safe.
     *
     * @param session session
     * @param cache    cache which is clearing for every newly started transaction
     * @param resource resource entry containing resource URI, resource path from repository,
     *                 resource name from repository (name property) and resource artifact type from repository
     */
    private void updateResource(DbReportingApiCache cache, Session session, ResourceSet.ResourceEntry resource) {
        // Each URI is reconciled with the database at most once per transaction;
        // updateAndGetResource adds it to the set.
        if (!cache.getUpdatedResourcesSet().contains(resource.getResourceUri())) {
            // do nothing if resource is uptodate in cache
            updateAndGetResource(cache, session, resource);
        }
    }

    /**
     * Update resource intelligently. The method is thread safe.
     *
     * @return updated Resource object
     * @param session session
     * @param cache    cache which is clearing for every newly started transaction
     * @param resource resource entry containing resource URI, resource path from repository,
     *                 resource name from repository (name property) and resource artifact type from repository
     */
    Resources updateAndGetResource(DbReportingApiCache cache, Session session, ResourceSet.ResourceEntry resource) {
        // Null incoming fields never overwrite stored values; non-null ones replace differing
        // values. The flush runs only when something changed.
        String resourceUri = resource.getResourceUri();
        String resourcePath = resource.getPath();
        String resourceName = resource.getName();
        String artifactType = resource.getArtifactType();
        String resourceUuid = resource.getResourceUuid();

        Resources r = null;
        Long id = null;
        // Only selects the wording of the deadlock log message.
        boolean createNew = false;
        // try to load resource - if it exists, then compare data
        try {
            r = queryResource(cache, session, resourceUri);
            if (r != null) {
                boolean changed = false;
                id = r.getId();
                // loaded OK => compare data
                if (resourcePath != null && !resourcePath.equals(r.getResourcePath())) {
                    r.setResourcePath(resourcePath);
                    changed = true;
                }
                if (resourceName != null && !resourceName.equals(r.getResourceName())) {
                    r.setResourceName(resourceName);
                    changed = true;
                }
                if (artifactType != null && !artifactType.equals(r.getArtifactType())) {
                    r.setArtifactType(artifactType);
                    changed = true;
                }
                if (resourceUuid != null && !resourceUuid.equals(r.getResourceUuid())) {
                    r.setResourceUuid(resourceUuid);
                    changed = true;
                }
                if (changed) {
                    session.flush();
                }
                return r;
            } else {
                createNew = true;
                // not found => create new record
                r = new Resources();
                r.setResourceUrl(resourceUri);
                r.setResourcePath(resourcePath);
                // A new row without a name falls back to the last path segment of the URI.
                r.setResourceName(resourceName != null ? resourceName : getNameFromUri(resourceUri));
                r.setArtifactType(artifactType);
                r.setResourceUuid(resourceUuid);
                // Assigning id here lets the finally block cache the URI, although the method
                // returns from inside the try.
                id = (Long) session.save(r);
                session.flush();
                return r;
            }
        } catch (LockAcquisitionException e) {
            // the transaction was rolled back due to a deadlock => just try to execute the transaction again
            cat.debug("DEADLOCK DETECTED (" + (createNew ? "CREATE " : "UPDATE ") + resourceUri + ")");
            // !!! important recover
            if (r != null && r.getId() == null) {
                try {
                    session.evict(r);
                } catch (Exception ignoredEx) {
                    /* */
                }

            }
            // don't try to catch other errors - it is not clear, if transaction can be repeated
            return updateAndGetResource(cache, session, resource);
        } catch (SQLGrammarException e) {
            if (isUniqueConstraintException(e)) {
                return handleConstraintViolationInUpdateResource(cache, session, resource, r);
            } else {
                throw e;
            }
        } catch (ConstraintViolationException e) {
            // JDBC update, before hibernate
            return handleConstraintViolationInUpdateResource(cache, session, resource, r);
        } finally {
            // Runs on every exit whenever id was assigned, including retries and rethrown
            // exceptions. The URI is then cached both as resolved and as up to date.
            if (id != null) {
                cache.getResourceIdMap().put(resourceUri, id);
                cache.getUpdatedResourcesSet().add(resourceUri);
            }
        }
    }

    /**
     * Check if SQL grammar exception is unique constraint violation one.
     *
     * @param e the SQL grammar exception
     * @return <code>true</code> if the exception is unique constraint violation one
     */
    private boolean isUniqueConstraintException(SQLGrammarException e) {
        // The code is honoured only when the configured database type is MSSQL.
        int MSSQL_CODE = 2601;
        return (e.getErrorCode() == MSSQL_CODE) && (DbType.MSSQL.getValue().equals(databaseType));
    }

    /**
     * Handle constraint violation exception. Throw away the newly created resource and create a new.
     *
     * @param cache the cache
     * @param session the session
     * @param resource the resource entry
     * @param r the newly created resource
     * @return the found resource
     */
    private Resources handleConstraintViolationInUpdateResource(DbReportingApiCache cache, Session session, ResourceSet.ResourceEntry resource, Resources r) {
        cat.debug("CONSTRAINT VIOLATION DETECTED AND HANDLED");
        // !!! important recover
        if (r != null && r.getId() == null) {
            try {
                session.evict(r);
            } catch (Exception ignoredEx) {
                /* */
            }
        }
        // don't try to catch other errors - it is not clear, if transaction can be repeated
        return updateAndGetResource(cache, session, resource);
    }

    /**
     * Update resources intelligently. The method is thread safe.
     *
     * @param cache    cache which is clearing for every newly started transaction
     * @param resourceSet set of resource entries containing resource URIs, resource paths from repository,
     *                    resource names from repository (name property) and resource artifact types from repository
     */
    public void updateResources(final DbReportingApiCache cache, final ResourceSet resourceSet) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Entries are processed in the order getSortedResources returns. Entries already
                // reconciled in this transaction are skipped.
                for (ResourceSet.ResourceEntry resource : resourceSet.getSortedResources()) {
                    // do nothing if resource is uptodate in cache
                    updateResource(cache, session, resource);
                }
                return null;
            }
        });
    }

    /**
     * Add new record and return execution ID and UUID.
     *
     * @param cache cache for thread
     * @param request request
     * @param expectedResultCount expected result count or null (if not known already)
     * @return the array of two objects - execution id and UUID
     */
    public Object[] startValidation(final DbReportingApiCache cache, final ValidationRequest request, final Long expectedResultCount) {
        return getHibernateTemplate().execute(new HibernateCallback<Object[]>() {
            public Object[] doInHibernate(Session session) throws HibernateException, SQLException {
                return startValidationImpl(cache, session, request, expectedResultCount);
            }
        });
    }

    /**
     * Add new record and return execution ID and UUID.
     *
     * @param session current session
     * @param cache cache for thread
     * @param request request
     * @param expectedResultCount expected result count or null (if not known already)
     * @return the array of two objects - execution id and UUID
     */
    private Object[] startValidationImpl(DbReportingApiCache cache, Session session, ValidationRequest request, Long expectedResultCount) {
        // Both the start time and the last modification time come from the request's validation
        // time.
        Long time = DatabaseHelper.getDateValue(request.getValidationTime());
        ValidationType type = request.getType();

        ValidationExecution ve = new ValidationExecution();

        ve.setType(type.getDiscriminator());
        // The recorded owner is what the deletion ownership check and the cancel permission
        // compare against.
        ve.setUserName(SecurityContext.current().getName());
        ve.setStartTime(time);
        ve.setLastModificationTime(time);
        ve.setStatus(ValidationStatus.RUNNING.getDiscriminator());
        ve.setLifecycleUuid(request.getLifecycleUuid());
        ve.setPeriodic(request.isPeriodic());

        // Only single-resource validations get a source and TP ids; a policy report validation
        // gets only the report.
        switch (type) {
            case VALIDATE_RESOURCE_WITH_TPS:
                Resources res = getResource(cache, session, request.getSourceURI(), request.getSourceUuid());
                ve.setSource(res);

                Long[] tpIdArray = getResourceIds(cache, session, request.getTpURIs(), request.getTpUuids());
                ve.setTpIds(DatabaseHelper.getAsIdList(tpIdArray));

                // For this type an unknown expected count defaults to 1.
                if (expectedResultCount == null) {
                    expectedResultCount = 1L;
                }

                break;

            case VALIDATE_POLICY_REPORT:
                Resources policyReport = getResource(cache, session, request.getPolicyReportURI(), request.getPolicyReportUuid());
                ve.setPolicyReport(policyReport);

                break;

            default:
                assert false;
        }

        // For a policy report with no count given, the count stays null until
        // updateExpectedResultCount sets it. Until then incrementDoneCount cannot mark the
        // execution DONE.
        if (expectedResultCount != null) {
            ve.setExpectedResultCount(expectedResultCount.longValue());
        }

        // The UUID is read from the new entity before saving; save returns the generated id.
        String uuid = ve.getUuid();
        return new Object[] {session.save(ve), uuid};
    }

    /**
     * Mark the validation execution as failed and store the optional error message and stack trace.
     * Last modification and end time are set to the current time.
     *
     * @param executionId   ID of execution
     * @param errorMessage  Optional message to describe the cause of the error
     * @param exception     Optional stack trace to describe the cause of the error
     */
    public void endValidationAsFailed (final Long executionId, final String errorMessage, final Throwable exception) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                endValidationAsFailedImpl (session, executionId, errorMessage, exception);
                return null;
            }
        });
    }

    /**
     * Sets FAILED, with end time and last modification time set to now. A message, an exception or
     * both are stored as one text, with the message first.
     */
    private static void endValidationAsFailedImpl(Session session, Long executionId, String errorMessage, Throwable exception) {
        // Separates the error message from the exception text.
        String NL = System.getProperty("line.separator");

        // The UPGRADE lock holds the row against concurrent status changes until the transaction
        // ends.
        ValidationExecution ve =
                (ValidationExecution) session.get(ValidationExecution.class, executionId, LockMode.UPGRADE);

        if (ve != null) {
            Long now = new Long (System.currentTimeMillis());

            ve.setStatus(ValidationStatus.FAILED.getDiscriminator());
            ve.setLastModificationTime(now);
            ve.setEndTime(now);
            
            if (errorMessage != null || exception != null) {
                // The stack trace row is keyed by the execution id.
                ExecutionStackTrace es = new ExecutionStackTrace(executionId.longValue());
                session.save(es);

                String stackTrace;
                if (errorMessage != null) {
                    stackTrace = errorMessage;
                    if (exception != null) {
                        stackTrace += NL + ExceptionHelper.toString(exception);
                    }
                } else {
                    stackTrace = ExceptionHelper.toString(exception);
                }

                // The row is inserted first and the CLOB is attached afterwards. The flush below
                // writes it.
                session.flush();
                es.setErrorStacktrace(Hibernate.createClob(stackTrace));
            }

            session.save(ve);
            session.flush();
            // Evicted so later reads in the same session reload the row.
            session.evict(ve);

            return;
        }

        // Reached only when the execution does not exist. The exception, if any, is kept as the
        // cause.
        throw new DatabaseException (
                new L10n("dbreport.error.execution_failed_could_not_save").arg(executionId)
                        .arg(exception != null ? exception.getMessage() : errorMessage),
                exception
        );
    }

    /**
     * Set the expected result count of the execution.
     *
     * @param executionId execution id
     * @param expectedResultCount expected result count (non-negative)
     */
    public void updateExpectedResultCount(final Long executionId, final long expectedResultCount) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                updateExpectedResultCountImpl(session, executionId, expectedResultCount);
                return null;
            }
        });
    }

    /**
     * Set the expected result count of the execution. A zero count marks the execution as done.
     *
     * @param session current session
     * @param executionId execution id
     * @param expectedResultCount expected result count (non-negative)
     */
    private static void updateExpectedResultCountImpl(Session session, Long executionId, long expectedResultCount) {
        if (expectedResultCount < 0) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("expectedResultCount < 0"));
        }
        // load with UPGRADE locks the row. The count can be set only once; a second call throws.
        ValidationExecution ve = (ValidationExecution) session.load(ValidationExecution.class, executionId, LockMode.UPGRADE);

        if (ve.getExpectedResultCount() != null) {
            throw new DatabaseException(new L10n("dbreport.error.erc_already_set"));
        }

        ve.setExpectedResultCount(new Long(expectedResultCount));

        // No result will arrive to raise the done count, so a zero count completes the execution
        // here.
        if (expectedResultCount == 0) {
            ve.setStatus(ValidationStatus.DONE.getDiscriminator());
            ve.setEndTime(DatabaseHelper.getCurrentTime());
        }

        ve.setLastModificationTime(DatabaseHelper.getCurrentTime());

        session.flush();
        session.evict(ve);
    }

    /**
     * Checks if validation execution is saved in DB.
     *
     * @param executionId execution id
     * @return <code>true</code> if validation execution is saved in DB, <code>false</code> in case it hasn't yet been saved
     */
    @Transactional(readOnly = true)
    public boolean isValidationExecutionSaved(final Long executionId) {
        return (Boolean) getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isValidationExecutionSavedImpl(session, executionId);
            }
        });
    }

    /**
     * READ lock; an unknown id returns false.
     */
    private static boolean isValidationExecutionSavedImpl(Session session, Long executionId) {
        ValidationExecution ve = (ValidationExecution) session.get(ValidationExecution.class, executionId, LockMode.READ);

        return ve != null;
    }

    /**
     * Checks if expectedResultCount was already set on the validation execution.
     *
     * @param executionId execution id
     * @return <code>true</code> if expected result count was set, <code>false</code> in all other cases
     */
    @Transactional(readOnly = true)
    public boolean isExpectedResultCountSet(final Long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isExpectedResultCountSetImpl(session, executionId);
            }
        });
    }

    /**
     * False both for an unknown id and for a count that is still null.
     */
    private static boolean isExpectedResultCountSetImpl(Session session, Long executionId) {
        ValidationExecution ve = (ValidationExecution) session.get(ValidationExecution.class, executionId, LockMode.READ);

        return ve != null && ve.getExpectedResultCount() != null;
    }

    /**
     * Checks if transaction for result (defined by executionId, policyReportURI, sourceURI and tpURIs)
     * was already done.
     *
     * @param cache cache for thread
     * @param executionId execution id
     * @param policyReportURI URI of the policy report or null
     * @param sourceURI URI of the source
     * @param tpURIs URIs of the technical policy
     * @return <code>true</code> if transaction was already done, <code>false</code> otherwise
     */
    public boolean isValidationResultSaved(final DbReportingApiCache cache,
                                           final Long executionId,
                                           final String policyReportURI,
                                           final String sourceURI,
                                           final String[] tpURIs) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isValidationResultSavedImpl(cache, session,
                                                   executionId, policyReportURI, sourceURI, tpURIs);
            }
        });
    }

    /**
     * Resolving the source, TP and report ids goes through getResourceId. This check can therefore
     * insert Resources rows for URIs not seen before.
     */
    private boolean isValidationResultSavedImpl(DbReportingApiCache cache, Session session,
                                                    Long executionId,
                                                    String policyReportURI,
                                                    String sourceURI,
                                                    String[] tpURIs) {
        // Without a report URI, only results with no policy report match.
        boolean isPolicyReportSet = (policyReportURI != null);

        Query q = createQuery(session, isPolicyReportSet
            ? HQL_GET_VALIDATION_RESULT_ITEM_WITH_POLICY_REPORT
            : HQL_GET_VALIDATION_RESULT_ITEM_NO_POLICY_REPORT);

        q.setParameter(P_EXECUTION_ID, executionId, Hibernate.LONG);
        q.setParameter(P_SOURCE_ID, getResourceId(cache, session, sourceURI), Hibernate.LONG);

        Long[] tpIds = getResourceIds(cache, session, tpURIs, null);
        // TP ids are compared as the string DatabaseHelper.getAsIdList builds from the sorted id
        // array, so the order of tpURIs does not matter.
        q.setParameter(P_TP_IDS, DatabaseHelper.getAsIdList(tpIds), Hibernate.STRING);

        if (isPolicyReportSet) {
            q.setParameter(P_POLICY_REPORT_ID, getResourceId(cache, session, policyReportURI), Hibernate.LONG);
        }

        return q.list().size() > 0;
    }

    /**
     * Sets a single validation run as cancelled. Only use this method in only in single
     * validation mode! The caller must check the return code int for success. In case of
     * success, CANCEL VALIDATION_STATUS will be set with LastModified and EndTime set to current time.
     *
     * @param executionId   ID of execution
     * @return 101 if the execution was cancelled, 102 if it was already cancelled,
     *         103 if it was already done or failed. Throws Exception in error case.
     */
    public int cancelValidation (final long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
            public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                return cancelValidationImpl(session, executionId);
            }
        });
    }

    /**
     * Sets a single validation run as cancelled. Only use this method in single
     * validation mode! The caller must check the return code int for success. In case of
     * success, CANCEL VALIDATION_STATUS will be set with LastModified and EndTime set to current time.
     *
     * @param session       Session
     * @param executionId   ID of execution
     * @return 101 if the execution was cancelled, 102 if it was already cancelled,
     *         103 if it was already done or failed. Throws exception on failure.
     */
    private static int cancelValidationImpl (Session session, long executionId) {
        // The UPGRADE lock serialises cancellation with other status changes on the row.
        ValidationExecution ve = (ValidationExecution)session.get(
                ValidationExecution.class, new Long(executionId), LockMode.UPGRADE
        );

        if (ve != null) {
            // Allowed for a PolicyValidator whose name matches the owner ignoring case, or for a
            // PolicyAdministrator; a null user is refused. Permission is checked before status, so
            // an unauthorised caller gets 403 even for a finished execution.
            String user = SecurityContext.current().getName();
            // Same user or PolicyAdministrator can cancel
            if (user != null &&
                ((SecurityContext.current().isInRole ("PolicyValidator") &&
                  user.equalsIgnoreCase(ve.getUserName())) ||
                  SecurityContext.current().isInRole ("PolicyAdministrator")))
            {
                int status = ve.getStatus();

                if (status == ValidationStatus.CANCELED.getDiscriminator()) {
                    // Do not flip cancelled
                    return ValidationConstants.ResultCodes.ALREADY_CANCELED;
                }

                if (status == ValidationStatus.DONE.getDiscriminator() || 
                    status == ValidationStatus.FAILED.getDiscriminator()) {
                    // work is complete or has failed => skip cancel
                    return ValidationConstants.ResultCodes.ALREADY_FINISHED;
                } else {
                    // Only CREATED and RUNNING can be cancelled; any other status is reported as
                    // invalid.
                    if (!(status == ValidationStatus.CREATED.getDiscriminator() ||
                          status == ValidationStatus.RUNNING.getDiscriminator())) {
                        // not in a valid cancel state => report unexpected status
                        throw new DatabaseException(
                                new L10n("validation.error.invalid-status").arg(new Long(executionId)).arg(status)
                        );
                    }
                }

                // Valid status for cancel is set, execution in cancel...
                Long now = new Long(System.currentTimeMillis());
                ve.setLastModificationTime(now);
                ve.setEndTime(now);
                ve.setStatus(ValidationStatus.CANCELED.getDiscriminator());

                session.flush();
                session.evict(ve);

                return ValidationConstants.ResultCodes.ACTION_SUCCEED;
            }
            else {
                // HTTP 403 Forbidden
                throw new DatabaseException(
                    new L10n("validation.error.cancel-no-permission").arg(user),
                    403
                );
            }
        }

        // Reached when no execution has this id.
        throw new DatabaseException(
                new L10n("validation.error.execution-not-found").arg(new Long(executionId))
        );
    }

    /**
     * Get the status of a validation execution.
     *
     * @param executionId   ID of execution
     * @return the status discriminator. Throws exception if the execution is not found.
     */
    @Transactional(readOnly = true)
    public int getValidationStatus (final long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
            public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                return getValidationStatusImpl(session, executionId);
            }
        });
    }

    /**
     * Get the status of a validation execution.
     *
     * @param session       Session
     * @param executionId   ID of execution
     * @return the status discriminator. Throws exception if the execution is not found.
     */
    private static int getValidationStatusImpl(Session session, long executionId) {
        // READ lock; an unknown id throws instead of returning a status.
        ValidationExecution ve = (ValidationExecution)session.get(
                ValidationExecution.class, new Long(executionId), LockMode.READ
        );

        if (ve != null) {
            return ve.getStatus();
        }

        throw new DatabaseException(
            new L10n("validation.error.execution-not-found").arg(new Long(executionId))
        );
    }

    /**
     * Increment count of results, which were validated.
     *
     * @param session   the current Session
     * @param ve        session objet for ValidationExecution
     * @param lastModifTime time of last execution of this method
     * @param code      result code
     */
    private static void incrementDoneCount(Session session, ValidationExecution ve, Long lastModifTime, int code) {
        //reload ve
        session.refresh(ve);

        // update count
        long doneCount = ve.getDoneCount() + 1;
        // The refresh above rereads the counters from the database before incrementing. The
        // increment therefore applies to the stored count, not a stale in-memory one.
        ve.setDoneCount(doneCount);

        // increment resultCode counts
        switch (code) {
            // A code outside the three cases raises only the done count. This includes the -1 used
            // for a reused result without a code.
            case Result.RESULT_CODE_COMPLIANT: // compliant
                ve.setCompliantCount(ve.getCompliantCount() + 1);
                break;

            case Result.RESULT_CODE_NOT_COMPLIANT: // not compliant
                ve.setNotCompliantCount(ve.getNotCompliantCount() + 1);
                break;

            case Result.RESULT_CODE_FATAL_ERROR: // validation failed
                ve.setFailedCount(ve.getFailedCount() + 1);
                break;
        }

        // if done, then set the correct status
        Long expectedResultCount = ve.getExpectedResultCount();

        // DONE is set only on exact equality, and never while the expected count is null. Example:
        // with an expected count of 3, the third increment sets DONE and the end time.
        if (expectedResultCount != null && expectedResultCount.longValue() == doneCount) {
            ve.setStatus(ValidationStatus.DONE.getDiscriminator());
            ve.setEndTime(lastModifTime);
        }

        // update last modification time
        ve.setLastModificationTime(lastModifTime);

        session.update(ve);
    }

    /**
     * Increment count of results, which were validated.
     *
     * @param session   the current Session
     * @param ve        session objet for ValidationExecution
     * @param code      result code
     */
    private static void incrementDoneCount(Session session, ValidationExecution ve, int code) {
        // The current time serves as the last modification time and, if the execution completes,
        // as the end time.
        incrementDoneCount(session, ve, DatabaseHelper.getCurrentTime(), code);

    }

    /**
     * Add new record with reused validation result.
     *
     * @param executionId execution id
     * @param reusedResultId result id to reuse
     * @return id of newly inserted record
     */
    public Long addReusedValidationResult(final Long executionId, final Long reusedResultId) {
        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) throws HibernateException, SQLException {
                return addReusedValidationResultImpl(session, executionId, reusedResultId);
            }
        });
    }

    /**
     * Add new record with reused validation result.
     *
     * @param session the current Session
     * @param executionId execution id
     * @param reusedResultId result id to reuse
     * @return id of newly inserted record
     */
    private static Long addReusedValidationResultImpl(Session session, Long executionId, Long reusedResultId) {
        // The UPGRADE lock on the execution serialises concurrent updates of its counters.
        ValidationExecution ve =
                (ValidationExecution) session.load(ValidationExecution.class, executionId, LockMode.UPGRADE);

        // handle cancel
        if (isExecutionCancelled(ve)) {
            throw new DatabaseException(new L10n("dbreport.error.validation-was-cancelled"));
        }

        // The new row is a copy: resultId points at the reused result, and its own result code,
        // error hint and assertions stay empty. Source, TPs, report and lifecycle are copied so
        // the last-flag and lookup queries match it.
        ValidationResult reusedVR = (ValidationResult) session.load(ValidationResult.class, reusedResultId);

        ValidationResult vr = new ValidationResult();
        vr.setResultId(reusedResultId);
        vr.setValidationExecution(ve);
        vr.setSource(reusedVR.getSource());
        vr.setTpIds(reusedVR.getTpIds());
        vr.setPolicyReport(reusedVR.getPolicyReport());
        vr.setLifecycleUuid(reusedVR.getLifecycleUuid());

        // The validation time is the execution start, not the time of the reused result.
        vr.setValidationTime(ve.getStartTime());

        // insert into DB an get new id
        Long newId = (Long) session.save(vr);

        // A null result code is passed as -1, which matches no counter.
        incrementDoneCount(session, ve, (reusedVR.getResultCode() == null) ? -1 : reusedVR.getResultCode().intValue());

        return newId;
    }

    /**
     * Insert records in OK_ASSERTIONS table.
     *
     * @param session the current Session
     * @param assertions assertions to insert
     */
    private void insertOkAssertions(DbReportingApiCache cache,
                                    Session session,
                                    ValidationExecution validationExecution,
                                    ValidationResult validationResult,
                                    Collection assertions) {
        // Each row is saved, flushed and evicted at once, so the session does not accumulate
        // assertion entities.
        cat.debug("   inserting " + assertions.size() + " OK assertions");

        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            OkAssertionItem item = (OkAssertionItem)iter.next();
            OkAssertions rec = new OkAssertions();
            rec.setValidationExecution(validationExecution);
            rec.setValidationResult(validationResult);
            // The TP resource is reconciled first, so its row exists with repository metadata
            // before its id is taken.
            updateResource(cache, session, new ResourceSet.ResourceEntry(item.getTechnicalPolicyMetadata()));
            rec.setTpId(getResourceId(cache, session, ResourceSet.getResourcePath(item.getTechnicalPolicyMetadata())));
            rec.setAssertionDefId(getResourceId(cache, session, item.getAssertionURL()));
            rec.setAssertionInstId(item.getAssertionNo());

            rec.setSeverity(item.getSeverity());
            rec.setOptionality(item.getOptionality());
            rec.setName(item.getName());

            session.save(rec);
            session.flush();
            session.evict(rec);
        }
    }

    /**
     * Insert records in ERROR_ASSERTIONS table.
     *
     * @param session the current Session
     * @param assertions assertions to insert
     */
    private void insertErrorAssertions(DbReportingApiCache cache,
                                       Session session,
                                       ValidationExecution validationExecution,
                                       ValidationResult validationResult,
                                       Collection assertions) {
        cat.debug("   inserting " + assertions.size() + " error assertions");

        int i = 0;
        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            ErrorAssertionItem item = (ErrorAssertionItem)iter.next();
            // Logs progress at 0, 100, 200, ... processed items.
            if (i%100 == 0) {
                cat.debug("    - processed " + i + " assertions");
            }
            i++;
            ErrorAssertions rec = new ErrorAssertions();
            rec.setValidationExecution(validationExecution);
            rec.setValidationResult(validationResult);
            updateResource(cache, session, new ResourceSet.ResourceEntry(item.getTechnicalPolicyMetadata()));
            rec.setTpId(getResourceId(cache, session, ResourceSet.getResourcePath(item.getTechnicalPolicyMetadata())));
            rec.setAssertionDefId(getResourceId(cache, session, item.getAssertionURL()));
            rec.setAssertionInstId(item.getAssertionNo());

            rec.setSeverity(item.getSeverity());
            rec.setOptionality(item.getOptionality());
            rec.setName(item.getName());
            rec.setSubcodeNs(item.getSubcodeNs());
            rec.setSubcodeLocal(item.getSubcodeLocal());

            Resource errorDocument = item.getErrorDocument();

            if (errorDocument != null) {
                ResourceSet.ResourceEntry re = new ResourceSet.ResourceEntry(errorDocument);
                Long rid = getResourceId(cache, session, re.getResourceUri());
                updateResource(cache, session, re);
                // An error document is also recorded as a validated resource of the result, with
                // the VALIDATED_SOURCE role.
                addToValidatedResources(cache, session, validationResult, rid, errorDocument.getRevision(),
                                        errorDocument.getLastModifiedTime(), ResourceRole.VALIDATED_SOURCE);
                rec.setErrorDocument(rid);
            }

            rec.setErrorXptr(item.getErrorXptr());
            rec.setErrorLine(item.getErrorLine());
            rec.setErrorColumn(item.getErrorColumn());

            // The generated id is needed as the key of the ErrorStackTrace row.
            Long assertionId = (Long) session.save(rec);

            // should it be saved at all if size > 4000?
            if (item.getErrorHint() != null) {
                // The row is inserted first and the CLOB is attached afterwards. The flush at the
                // end of the iteration writes it.
                session.flush();
                rec.setErrorHint(Hibernate.createClob(item.getErrorHint()));
            }

            ErrorStackTrace es;
            if (item.getErrorStacktrace() != null) {
                es = new ErrorStackTrace(assertionId.longValue());
                session.save(es);
                session.flush();
                es.setErrorStacktrace(Hibernate.createClob(item.getErrorStacktrace()));
            } else {
                es = null;
            }

            // Writes the CLOBs attached above before the entities are evicted.
            session.flush();
            session.evict(rec);
            if (es != null) {
                session.evict(es);
            }
        }
    }

    /**
     * Delete the validation executions with given IDs.
     *
     * @param executionIds execution IDs
     */
    public void deleteValidations(final Long[] executionIds) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Runs inside this DAO call's transaction, so a runtime exception in any step
                // rolls back the whole deletion.
                DbReportingApiDeleteHelper.deleteValidationsImpl(session, executionIds);
                return null;
            }
        });
    }

    /**
     * Add new record.
     *
     * @param executionId execution id
     * @param request     original result-producing request
     * @param result      computed result
     * @param errorException exception or null
     * @param allDependencies recursively collected collection of resources
     * @param requestUriAndMetadataAndRoles set of URIs/metadata/roles
     */
    public Long addNewValidationResult(final DbReportingApiCache cache,
                                       final Long executionId,
                                       final ValidationRequest request,
                                       final Result result,
                                       final Throwable errorException,
                                       final ResourceLocatorImpl.ResourceAndRole[] allDependencies,
                                       final Set requestUriAndMetadataAndRoles,
                                       final ValidatedAssertionItems assertionItems,
                                       final String exceptionStackTrace) {
        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) throws HibernateException, SQLException {
                return addNewValidationResultImpl(cache, session, executionId, request, result,
                                                  errorException, allDependencies, requestUriAndMetadataAndRoles, assertionItems,
                                                  exceptionStackTrace);
            }
        });
    }

    /** Add result to ValidationResult and VALIDATED_RESOURCES tables */
    private Long addNewValidationResultImpl(DbReportingApiCache cache,
                                            Session session,
                                            Long executionId,
                                            ValidationRequest request,
                                            Result result,
                                            Throwable errorException,
                                            ResourceLocatorImpl.ResourceAndRole[] allDependencies,
                                            Set requestUriAndMetadataAndRoles,
                                            ValidatedAssertionItems assertionItems,
                                            String exceptionStackTrace) {
        // Loaded without a lock. The UPGRADE lock is taken by the refresh before the counters
        // change.
        ValidationExecution ve =
                (ValidationExecution) session.load(ValidationExecution.class, executionId);

        // handle cancel
        if (isExecutionCancelled(ve)) {
            throw new DatabaseException(new L10n("dbreport.error.validation-was-cancelled"));
        }

        ValidationResult vr = new ValidationResult();
        vr.setValidationExecution(ve);
        vr.setResultCode(new Integer(result.getResultCode()));
        Long[] tpIds = getResourceIds(cache, session, request.getTpURIs(), request.getTpUuids());
        vr.setTpIds(DatabaseHelper.getAsIdList(tpIds));
        vr.setSource(getResource(cache, session, request.getSourceURI(), request.getSourceUuid()));
        vr.setLifecycleUuid(request.getLifecycleUuid());
        if (request.getPolicyReportURI() != null) {
            vr.setPolicyReport(getResource(cache, session, request.getPolicyReportURI(), request.getPolicyReportUuid()));
        }

        // Every result of one execution gets the execution start as its validation time.
        vr.setValidationTime(ve.getStartTime());

        // insert into DB an get new id
        Long newValidationResultId = (Long) session.save(vr);

        // should it be saved at all if size > 4000?
        if (result.getErrorHint() != null) {
            // The result row is inserted first and the CLOB is attached afterwards, as for stack
            // traces.
            session.flush();
            vr.setErrorHint(Hibernate.createClob(result.getErrorHint()));
        }

        // A resultId equal to its own id marks the new row as an original; copies made later point
        // here.
        vr.setResultId(newValidationResultId);

        cat.debug("   saved new result with ID " + newValidationResultId);

        if (errorException != null || exceptionStackTrace != null) {
            // The stack trace row is keyed by the result id. Supplied stack trace text takes
            // precedence over formatting the exception.
            ValidationStackTrace vs = new ValidationStackTrace(newValidationResultId.longValue());
            session.save(vs);

            String stackTrace;
            if (exceptionStackTrace != null) {
                stackTrace = exceptionStackTrace;
            } else {
                stackTrace = ExceptionHelper.toString(errorException);
            }

            session.flush();
            vs.setErrorStacktrace(Hibernate.createClob(stackTrace));
        }

        // update VALIDATED_RESOURCES table

        if (allDependencies != null) {
            cat.debug("   updating " + allDependencies.length + " resources (allDependencies)");

            for (ResourceLocatorImpl.ResourceAndRole allDependency : allDependencies) {
                Resource res = allDependency.getResource();
                ResourceRole role = allDependency.getRole();

                // Dependencies are linked by id only; their Resources rows are not reconciled
                // here.
                Long rid = getResourceId(cache, session, new ResourceSet.ResourceEntry(res).getResourceUri());

                addToValidatedResources(cache, session, vr, rid, res.getRevision(), res.getLastModifiedTime(), role);
            }
        }

        // Each entry must be a ServerValidationImpl.RequestUriAndMetadataAndRole; anything else
        // fails the cast.
        if (requestUriAndMetadataAndRoles != null) {
            cat.debug("   updating " + requestUriAndMetadataAndRoles.size() + " resources (requestUriAndMetadataAndRoles)");

            for (Object requestUriAndMetadataAndRole : requestUriAndMetadataAndRoles) {
                ServerValidationImpl.RequestUriAndMetadataAndRole rmdr = (ServerValidationImpl.RequestUriAndMetadataAndRole) requestUriAndMetadataAndRole;
                Metadata md = rmdr.getMetadata();

                Long rid = getResourceId(cache, session, rmdr.getRequestUri());

                addToValidatedResources(cache, session, vr, rid, md.getRevision(), md.getRevisionTime(), rmdr.getRole());
            }
        }

        // update VALIDATED_RESOURCES table for task resources

        Set taskResources = ve.getTaskResources();
        // Task resources recorded by addToTaskResources are copied onto every result of the
        // execution. They are inserted directly, without the validated-resources cache or
        // duplicate check.
        if (taskResources != null && !taskResources.isEmpty()) {
            cat.debug("   updating " + taskResources.size() + " resources (taskResources)");

            for (Object taskResource : taskResources) {
                TaskResources tr = (TaskResources) taskResource;
                // Task resources in the source role are skipped; the result's own source is stored
                // on the result row.
                if (tr.getValidationRole() == MappingConstants.RESOURCE_ROLE_SOURCE) {// role checked via value; see getRoleValue()
                    // skip if role is VALIDATED_SOURCE
                    continue;
                }

                ValidatedResources vdr = new ValidatedResources();
                vdr.setValidationResult(vr);
                vdr.setResource(tr.getResource());
                vdr.setValidationRole(tr.getValidationRole());
                vdr.setRevision(tr.getRevision());
                vdr.setLastModificationTime(tr.getLastModificationTime());

                session.save(vdr);
                session.flush();
                session.evict(vdr);
            }
        }

        // update OK_ASSERTIONS and ERROR_ASSERTIONS tables
        if (assertionItems != null) {
            insertOkAssertions(cache, session, ve, vr, assertionItems.getOkAssertionItems());
            insertErrorAssertions(cache, session, ve, vr, assertionItems.getErrorAssertionItems());
        }

        // increment count of results, which were validated.
        session.refresh(ve, LockMode.UPGRADE);
        // The UPGRADE refresh above locks the execution row, so concurrent results of the same
        // execution are counted one after another.
        incrementDoneCount(session, ve, result.getResultCode());

        return newValidationResultId;
    }

    /**
     * <p> Update record with new last flag. To determine correct last record all other results are
     * queried for a given TP / source combination.
     *
     * <p> The following ER assumptions are used:
     *  <li> Setting the last flag is part of the transaction where data was created (already locked).
     *  <li> Based on DB mechanisms only one newly created (and just set to "last") flag can exist. So
     *       locking just the new record is safe.
     *  <li> We need to make sure, that the record pointed to by this flag is still the newest. So
     *       locks are taken over all other records with "last" set.
     *
     * @param validationResultId the validationResultId in created (but still locked)
     */
    public void updateLastFlagsForResult(final Long validationResultId) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                updateLastFlagsForResultImpl(session, validationResultId);
                return null;
            }
        });
    }

    private static void updateLastFlagsForResultImpl(Session session, Long validationResultId) {
        if (validationResultId == null) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("validationResultId = null"));
        }
        String hql;

        // READ lock only. The rows whose flags change are locked by the UPGRADE query below.
        ValidationResult vr = (ValidationResult) session.load(ValidationResult.class, validationResultId, LockMode.READ);
        boolean isPolicyReportSet = vr.getPolicyReport() != null;

        hql = isPolicyReportSet
                ? HQL_GET_OLD_RESULTS_WITH_LAST_FLAG_PLUS_CURRENT_POLICY_REPORT
                : HQL_GET_OLD_RESULTS_WITH_LAST_FLAG_PLUS_CURRENT;

        Query q = createQuery(session, hql);
        // UPGRADE takes a database row lock on every matching result. Competing transactions that
        // set flags for the same source and TPs wait for each other.
        q.setLockMode(VALIDATION_RESULT_ALIAS, LockMode.UPGRADE); // need UPGRADE != READ -> do DB locking!
        q.setParameter(P_CURRENT_ID, validationResultId, Hibernate.LONG);

        if (isPolicyReportSet) {
            q.setParameter(P_POLICY_REPORT_ID, vr.getPolicyReport().getId(), Hibernate.LONG);
        }

        q.setParameter(P_SOURCE_ID, vr.getSource().getId(), Hibernate.LONG);
        q.setParameter(P_TP_IDS, vr.getTpIds(), Hibernate.STRING);

        List resultList = q.list();

        // check the number of results: hopefully <=2
        if (resultList.size() > 2) {
            cat.warn(new L10n("dbreport.error.more_that_one_last_vr_record").arg(vr.getId()).getString());
        }

        // Check all previously "last" VRs. Log the highest VR time and delete other
        // "fooling" flags.
        Iterator iter = resultList.iterator();
        long latestTime = 0;
        Long latestID = null;
        List<Long> idList = new ArrayList<Long>();
        while (iter.hasNext()) {
            ValidationResult lvr = (ValidationResult)iter.next();
            long ltime = lvr.getValidationTime();
            // The latest validation time wins. With <=, a later row of equal time replaces an
            // earlier one, so ties go by list order.
            if (latestTime <= ltime) {
                latestTime = ltime;
                latestID = lvr.getId();
            }

            idList.add(lvr.getId());
        }

        // if current result is newest then set its flag ...
        if (latestID == null || latestID.longValue() == validationResultId.longValue()) {
            // Example: an old last result at time 100 and the current one at 200 flag the current
            // one and clear the old one. With the times swapped, the current one is left unflagged
            // and the old one keeps its flag.
            vr.setLast(Boolean.TRUE);
        }

        // ... and clear all others
        idList.remove(latestID);

        // The remove above must stay remove(Object). latestID is a Long, so List.remove does not
        // treat it as an index. A null latestID removes nothing.
        if (!idList.isEmpty()) {
            // The bulk update bypasses the session, so loaded entities keep their old last values
            // in memory.
            q = session.createQuery(HQL_REMOVE_OLD_LAST_FLAGS_OF_VR);
            q.setParameterList(P_IDS, idList, Hibernate.LONG);
            q.executeUpdate();
        }
    }

    /**
     * Update record with new last flag. To determine correct last record all other validation executions are
     * queried for a given TP / source / policy report combination. If the last records are found then
     * their results are fetched and corresponding last flags are updated.
     *
     * @param executionId the executionId is created (but still locked)
     * @return <code>true</code> if the <em>last</em> flags of execution or its results were updated
     */
    public boolean updateLastFlagsForExecutionIfDone(final Long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return updateLastFlagsForExecutionIfDoneImpl(session, executionId);
            }
        });
    }

    /**
     * <p> Update record with new last flag. To determine correct last record all other validation executions are
     * queried for a given TP / source / policy report combination. If the last records are found then
     * their results are fetched and corresponding last flags are updated.
     *
     * <p> The following ER assumptions are used:
     *  <li> Setting the last flag is part of the transaction where data was created (already locked).
     *  <li> Based on DB mechanisms only one newly created (and just set to "last") flag can exist. So
     *       locking just the new record is safe.
     *  <li> We need to make sure, that the record pointed to by this flag is still the newest. So
     *       locks are taken over all other records with "last" set.
     *
     * @param session session
     * @param executionId the executionId is created (but still locked)
     * @return <code>true</code> if the <em>last</em> flags of execution or its results were updated
     */
    private static boolean updateLastFlagsForExecutionIfDoneImpl(Session session, Long executionId) {
        ValidationExecution ve =
                (ValidationExecution) session.load(ValidationExecution.class, executionId);

        if (ve == null) {
            throw new DatabaseException(new L10n("dbreport.error.illegal_argument_ex").arg("ve = null"));
        }

        // Only DONE executions take part; others return false before any locking query.
        if (ve.getStatus() != ValidationStatus.DONE.getDiscriminator()) {
            // do nothing is validation execution is not in "done" status
            cat.debug("Do nothing if validation execution is not in status done.");
            return false;
        }

        Resources source = ve.getSource();
        Resources policyReport = ve.getPolicyReport();
        String tpIds = ve.getTpIds();
        // Each null field is matched with IS NULL, because "= :param" bound to null matches no
        // row.
        StringBuffer hql = new StringBuffer(HQL_GET_OLD_EXECUTIONS_WITH_LAST_FLAG_PLUS_CURRENT);
        if (source != null) {
            hql.append(" AND ve.source.id = :sourceID");
        } else {
            hql.append(" AND ve.source.id IS NULL");
        }
        if (policyReport != null) {
            hql.append(" AND ve.policyReport.id = :policyReportId");

        } else {
            hql.append(" AND ve.policyReport.id IS NULL");
        }
        if (tpIds != null) {
            hql.append(" AND ve.tpIds = :tpIds");
        } else {
            hql.append(" AND ve.tpIds IS NULL");
        }
        // Closes the parenthesis opened in HQL_GET_OLD_EXECUTIONS_WITH_LAST_FLAG_PLUS_CURRENT. The
        // current execution therefore still matches by id alone.
        hql.append(')');

        Query q = session.createQuery(hql.toString());
        // UPGRADE takes a database row lock on every matching execution. Concurrent flag updates
        // for the same combination wait for each other.
        q.setLockMode(VALIDATION_EXECUTION_ALIAS, LockMode.UPGRADE); // need UPGRADE != READ -> do DB locking!
        q.setParameter(P_CURRENT_ID, executionId, Hibernate.LONG);
        if (source != null) {
            q.setParameter("sourceID", source.getId(), Hibernate.LONG);
        }
        if (policyReport != null) {
            q.setParameter("policyReportId", policyReport.getId(), Hibernate.LONG);
        }
        if (tpIds != null) {
            q.setParameter("tpIds", tpIds, Hibernate.STRING);
        }

        List resultList = q.list();

        // check the number of results: hopefully <=2
        if (resultList.size() > 2) {
            cat.warn(new L10n("dbreport.error.more_that_one_last_ve_record").arg(ve.getId()).getString());
        }

        // Check all previously "last" VEs. Log the highest VE time and delete other
        // "fooling" flags.
        Iterator iter = resultList.iterator();
        long latestTime = 0;
        Long latestID = null;
        Collection<Long> idList = new ArrayList<Long>();
        while (iter.hasNext()) {
            ValidationExecution lve = (ValidationExecution) iter.next();
            Long lveId = lve.getId();
            // Executions are compared by start time; ties go to the later row in the list.
            long ltime = lve.getStartTime();
            if (latestTime <= ltime) {
                latestTime = ltime;
                latestID = lveId;
            }

            idList.add(lveId);
            // When the query returns ve itself, evicting it here may detach it. session.update
            // below reattaches ve before its flag change is flushed.
            session.evict(lve);
        }

        // if current execution is among the newest then set its flag ...
        if (latestID == null || latestID.longValue() == executionId.longValue()) {
            ve.setLast(Boolean.TRUE);
            session.update(ve);
        }

        // ... and clear all others
        idList.remove(latestID);
        if (!idList.isEmpty()) {
            q = session.createQuery(HQL_REMOVE_OLD_LAST_FLAGS_OF_VE);
            q.setParameterList(P_IDS, idList, Hibernate.LONG);
            q.executeUpdate();
        }

        // Returns true whenever the execution was DONE, even if no flag value changed.
        return true;
    }

    /**
     * Check the resources of validation result.
     *
     * @param validationResultId the ID of validation result (used instead of URI of validation result)
     * @param validationTime time of validation execution
     * @param lifecycle lifecycle UUID
     * @return <code>true</code> if resources of the old record have changed
     */
    @Transactional(readOnly = true)
    public boolean hasResourcesChanged(final Long validationResultId, final Long validationTime, final String lifecycle) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return hasResourcesChangedImpl(session, validationResultId, validationTime, lifecycle);
            }
        });
    }

    /**
     * Check the resources of validation result.
     *
     * @param validationResultId the ID of validation result (used instead of URI of validation result)
     * @param validationTime time of validation execution
     * @param lifecycle lifecycle UUID
     * @return <code>true</code> if resources of the old record have changed
     */

    private static boolean hasResourcesChangedImpl(Session session, Long validationResultId, Long validationTime, String lifecycle) {
        // The lifecycle argument is only logged; the check uses the result id and the validation
        // time.
        boolean changed = false;

        if (cat.isDebugEnabled()) {
            cat.debug("Up-to-date check for validation result " + validationResultId +
                      ", time " + validationTime +
                      " and lifecycle " + lifecycle);
        }

        Query q = session.createSQLQuery(SQL_CHECK_SOURCES_UPTODATE);
        q.setParameter(P_VALIDATION_RESULT_ID, validationResultId, Hibernate.LONG);
        q.setParameter(P_VALIDATION_TIME, validationTime, Hibernate.LONG);

        // A native COUNT(*) comes back as a driver-dependent numeric type, so it is read through
        // Number.
        Number res = (Number) q.uniqueResult();
        changed = res.longValue() != 0;

        if (cat.isDebugEnabled()) {
            cat.debug("Query non-LFC: " + q.getQueryString() + " --> " + res.longValue());
        }

        return changed;
    }

    /**
     * Test if the result with the given ID is obsolete. The result validation is considered
     * obsolete when the validated resources are modified since that moment or when the replaced
     * results are obsolete.
     *
     * @param resultId validation result ID
     * @return <code>true</code> if the validation result is obsolete
     */
    @Transactional(readOnly = true)
    public boolean isResultObsolete(final long resultId) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isResultObsoleteImpl(session, resultId);
            }
        });
    }

    /**
     * Test if the result with the given ID is obsolete. The result validation is considered
     * obsolete when the validated resources are modified since that moment or when the replaced
     * results are obsolete.
     *
     * @param session current session
     * @param resultId validation result ID
     * @return <code>true</code> if the validation result is obsolete
     */
    private static boolean isResultObsoleteImpl(Session session, long resultId) {
        // The subselect maps a result to the result named by its resultId. A copy is therefore
        // judged by its original, using the original's validation time. A missing row gives false.
        Query query = session.createQuery("from ValidationResult where id in (select resultId from ValidationResult where id = ?)");
        query.setLong(0, resultId);
        ValidationResult result = (ValidationResult)query.uniqueResult();
        return result != null && hasResourcesChangedImpl(session, result.getId(), result.getValidationTime(), result.getLifecycleUuid());
    }

    /**
     * Test if the execution with the given ID is obsolete. The execution is considered
     * obsolete when some of the results it produced became obsolete.
     *
     * @param executionId validation execution ID
     * @return <code>true</code> if the validation execution is obsolete
     */
    @Transactional(readOnly = true)
    public boolean isExecutionObsolete(final long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isExecutionObsoleteImpl(session, executionId);
            }
        });
    }

    /**
     * Test if the execution with the given ID is obsolete. The execution is considered
     * obsolete when some of the results it produced became obsolete.
     *
     * @param session current session
     * @param executionId validation execution ID
     * @return <code>true</code> if the validation execution is obsolete
     */
    private static boolean isExecutionObsoleteImpl(Session session, long executionId) {
        // Checks the originals behind all results of the execution and stops at the first changed
        // one.
        Query query = session.createQuery("from ValidationResult where id in (select resultId from ValidationResult where validationExecution.id = ?)");
        query.setLong(0, executionId);
        List results = query.list();
        for (Object o : results) {
            ValidationResult result = (ValidationResult)o;
            boolean changed = hasResourcesChangedImpl(session, result.getId(), result.getValidationTime(), result.getLifecycleUuid());
            if (changed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get result of validation result.
     *
     * @param session   the current Session
     * @param validationResultId the ID of validation result (used instead of URI of validation result)
     * @return assertion statistics objects with set counts of passed and failed assertions
     */
    static AssertionStatistics getAssertionStatistics(Session session, Long validationResultId) {
        // Example: rows (severity 1, 1), (1, 1) and (3, 1) give {1: 2, 3: 1}. Severities that are
        // not present count as 0.
        Map failedAssertionCountMap;

        Query q;

        // get passed assertion count
        q = createQuery(session, HQL_GET_PASSED_ASSERTIONS_COUNT);
        q.setParameter(P_VALIDATION_RESULT_ID, validationResultId, Hibernate.LONG);
        Long passedCount = (Long)q.uniqueResult();

        // get failed assertions for each severity
        q = session.createQuery(HQL_GET_FAILED_ASSERTIONS_COUNT_MAP);
        q.setParameter(P_VALIDATION_RESULT_ID, validationResultId, Hibernate.LONG);
        Iterator iter = q.list().iterator();

        failedAssertionCountMap = new HashMap<Integer, Integer>();
        while (iter.hasNext()) {
            Object[] row = (Object [])iter.next();
            // Values are parsed through toString, so the numeric types of the query columns do not
            // matter.
            Integer severity = Integer.valueOf(row[0].toString());
            Integer count = Integer.valueOf(row[1].toString());

            Integer before = (Integer) failedAssertionCountMap.get(severity);
            failedAssertionCountMap.put(severity, new Integer(before == null ? count : before + count));
        }

        return new AssertionStatisticsImpl(passedCount.intValue(), failedAssertionCountMap);
    }

    /**
     * Add a resource to the list of task resources.
     *
     * @param cache         transaction cache
     * @param executionId   executionId
     * @param resourceUri   caller defined resource URI
     * @param resourceArtifact the resource artifact or <code>null</code> only if resource is not from repository
     * @param role          role of resource
     */
    public void addToTaskResources(final DbReportingApiCache cache,
                                   final Long executionId,
                                   final String resourceUri,
                                   final ArtifactBase resourceArtifact,
                                   final ResourceRole role) {
        getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                addToTaskResourcesImpl(cache, session, executionId, resourceUri, resourceArtifact, role);
                return null;
            }
        });
    }

    /**
     * Add a resource to the list of task resources.
     *
     * @param session       session
     * @param executionId   executionId
     * @param resourceUri   caller defined resource URI
     * @param resourceArtifact the resource artifact or <code>null</code> only if resource is not from repository
     * @param role          role of resource
     */
    private void addToTaskResourcesImpl(DbReportingApiCache cache,
                                        Session session,
                                        Long executionId,
                                        String resourceUri,
                                        ArtifactBase resourceArtifact,
                                        ResourceRole role) {
        // READ lock only; the execution row itself is not changed.
        ValidationExecution ve =
                (ValidationExecution) session.load(ValidationExecution.class, executionId, LockMode.READ);

        TaskResources tr = new TaskResources();
        tr.setValidationExecution(ve);
        // Task resources go through updateAndGetResource, so the repository path, name and type
        // refresh the Resources row.
        tr.setResource(updateAndGetResource(cache, session, new ResourceSet.ResourceEntry(resourceUri, resourceArtifact,
                identifierResolver.getArtifactPath(resourceArtifact.get_uuid()))));
        // The role is stored as the integer from getRoleValue. addNewValidationResultImpl later
        // compares it with RESOURCE_ROLE_SOURCE.
        tr.setValidationRole(getRoleValue(role));
        tr.setRevision(resourceArtifact.get_revision());
        tr.setLastModificationTime(DatabaseHelper.getDateValue(resourceArtifact.get_revisionTimestamp()));

        session.save(tr);
        session.flush();
        session.evict(tr);
    }

    /**
     * Add new or update existing ValidatedResources record.
     *
     * @param cache         transaction cache
     * @param session       session
     * @param vr            validation result
     * @param resourceId    resource ID
     * @param revision      resource revision or 0 if unknown
     * @param lastModified  last modification date or <code>null</code>
     * @param role          resource role
     */
    private static void addToValidatedResources(DbReportingApiCache cache,
                                                Session session,
                                                ValidationResult vr,
                                                Long resourceId,
                                                int revision,
                                                Date lastModified,
                                                ResourceRole role) {
        // The transaction cache is keyed by resource id alone. A resource recorded once in this
        // transaction is skipped on every later call, whichever result that call is for.
        if (cache.getInValidatedResourcesSet().contains(resourceId)) {
            return;
        }

        // Catches rows saved in an earlier transaction, which the cache does not know.
        if (getValidatedResourcesImpl(session, vr.getId(), resourceId) != null) {
            return;
        }

        // load gives a reference without a select, so the Resources row must exist.
        Resources resource = (Resources) session.load(Resources.class, resourceId);

        ValidatedResources vdr = new ValidatedResources();
        vdr.setValidationResult(vr);
        vdr.setResource(resource);
        vdr.setValidationRole(getRoleValue(role));
        vdr.setRevision(new Integer(revision));
        vdr.setLastModificationTime(DatabaseHelper.getDateValue(lastModified));

        session.save(vdr);
        session.flush();
        session.evict(vdr);

        // The id is cached only after the row has been flushed.
        cache.getInValidatedResourcesSet().add(resource.getId());
    }

    /**
     * Get a ValidationResult which matches the given request. Match is done via
     * <li> source
     * <li> policy report
     * <li> TPs
     * <li> last == TRUE
     * <li> time (newer than given time)
     * <li> valid
     * <li> lifecycle (if given)
     *
     * @param cache  cache
     * @param req    the validation request
     * @param newerThan returned result must have been created after this time
     *
     * @return ValidationResult or null
     */
    public ValidationResult getLastValidationResultFor(final DbReportingApiCache cache,
                                                       final ValidationRequest req,
                                                       final Date newerThan) {
        return getHibernateTemplate().execute(new HibernateCallback<ValidationResult>() {
            public ValidationResult doInHibernate(Session session) throws HibernateException, SQLException {
                return getLastValidationResultForImpl(cache, session, req, newerThan);
            }
        });
    }

    /**
     * Get a ValidationResult which matches the given request. Match is done via
     * <li> source
     * <li> policy report
     * <li> TPs
     * <li> last == TRUE
     * <li> time (newer than given time)
     * <li> valid
     * <li> lifecycle (if given)
     *
     * @param cache  cache
     * @param session the current session
     * @param req    the validation request
     * @param newerThan returned result must have been created after this time
     *
     * @return ValidationResult or null
     */
    private ValidationResult getLastValidationResultForImpl(DbReportingApiCache cache,
                                                            Session session,
                                                            ValidationRequest req,
                                                            Date newerThan) {
        // Resolving the source, TP and report ids can insert Resources rows for new URIs.
        String srcURI = req.getSourceURI();
        String policyReportURI = req.getPolicyReportURI();
        boolean isPolicyReportSet = policyReportURI != null;
        boolean isLifecycleUuidSet = req.getLifecycleUuid() != null;

        if (cat.isDebugEnabled()) {
            cat.debug("getLastValidationResultFor: " + srcURI +
                    " - policyReport: " + isPolicyReportSet +
                    " LC: " + req.getLifecycleUuid());
        }

        // The base query is followed by exactly one policy report clause and one lifecycle clause.
        // Without a lifecycle UUID, only results without one match.
        StringBuilder sb = new StringBuilder(200);
        sb.append(HQL_GET_LAST_RESULT);
        sb.append(isPolicyReportSet ? HQL_GET_LAST_RESULT_ADD_POLICY_REPORT : HQL_GET_LAST_RESULT_ADD_NO_POLICY_REPORT);
        sb.append(isLifecycleUuidSet ? HQL_GET_LAST_RESULT_ADD_LIFECYCLE : HQL_GET_LAST_RESULT_ADD_NO_LIFECYCLE);

        if (cat.isDebugEnabled()) {
            cat.debug("   HQL: " + sb);
        }

        Query q = session.createQuery(sb.toString());
        q.setParameter(P_SOURCE_ID, getResourceId(cache, session, srcURI), Hibernate.LONG);
        // Validation times are stored as epoch milliseconds, so the Date is bound as a long.
        q.setLong(P_NEWER_THAN, newerThan.getTime());

        Long[] tpIds = getResourceIds(cache, session, req.getTpURIs(), req.getTpUuids());
        q.setParameter(P_TP_IDS, DatabaseHelper.getAsIdList(tpIds), Hibernate.STRING);

        if (isPolicyReportSet) {
            q.setParameter(P_POLICY_REPORT_ID, getResourceId(cache, session, policyReportURI), Hibernate.LONG);
        }

        if (isLifecycleUuidSet) {
            q.setParameter(P_LIFECYCLE_UUID, req.getLifecycleUuid());
        }

        Iterator iter = q.list().iterator();

        ValidationResult result;
        // If several rows match, the first in query order is returned.
        if (iter.hasNext()) {
            result = (ValidationResult)iter.next();

            if (cat.isDebugEnabled()) {
                cat.debug("-> found " + result.getId() + ", time " +
                    result.getValidationTime());
            }
        } else {
            result = null;

            cat.debug("-> not found");
        }

        return result;
    }

    /**
     * Get external validated resources and their modification times.
     *
     * @param validationResultId the ID of validation result
     * @return the validated resources and their modification times
     */
    @Transactional(readOnly = true)
    public ResourceLocatorImpl.URIAndDate[] getExternalValidatedResourceTimes(final Long validationResultId) {
        return getHibernateTemplate().execute(new HibernateCallback<ResourceLocatorImpl.URIAndDate[]>() {
            public ResourceLocatorImpl.URIAndDate[] doInHibernate(Session session) throws HibernateException, SQLException {
                return getExternalValidatedResourceTimesImpl(session, validationResultId);
            }
        });
    }

    /**
     * Get external validated resources and their modification times.
     *
     * @param session current session
     * @param validationResultId the ID of validation result
     * @return the validated resources and their modification times
     */
    private static ResourceLocatorImpl.URIAndDate[] getExternalValidatedResourceTimesImpl(Session session, Long validationResultId) {
        Query q = session.createQuery(HQL_GET_EXTERNAL_VALIDATED_RESOURCE_TIMES);
        q.setParameter(P_RESULT_ID, validationResultId, Hibernate.LONG);

        Iterator iter = q.list().iterator();

        List<ResourceLocatorImpl.URIAndDate> list = new ArrayList<ResourceLocatorImpl.URIAndDate>();
        while (iter.hasNext()) {
            Object[] row = (Object [])iter.next();

            String uri = (String)row[0];

            Long time = (Long)row[1];
            // A missing modification time becomes the epoch, Date(0).
            if (time == null) {
                time  = new Long(0);
            }

            ResourceLocatorImpl.URIAndDate uad = new ResourceLocatorImpl.URIAndDate(uri, new Date(time.longValue()));

            list.add(uad);
        }

        return list.toArray(new ResourceLocatorImpl.URIAndDate[list.size()]);
    }

    /**
     * Get validated resources.
     *
     * @param validationResultId the ID of validation result
     * @param resourceId the resource ID
     * @return the list of validated resources
     */
    @Transactional(readOnly = true)
    public ValidatedResources getValidatedResources(final Long validationResultId, final Long resourceId) {
        return getHibernateTemplate().execute(new HibernateCallback<ValidatedResources>() {
            public ValidatedResources doInHibernate(Session session) throws HibernateException, SQLException {
                return getValidatedResourcesImpl(session, validationResultId, resourceId);
            }
        });
    }

    /**
     * Get validated resources.
     *
     * @param session current session
     * @param validationResultId the ID of validation result
     * @param resourceId the resource ID
     * @return the list of validated resources
     */
    private static ValidatedResources getValidatedResourcesImpl(Session session, Long validationResultId, Long resourceId) {
        Query q = createQuery(session, HQL_GET_VALIDATED_RESOURCES);
        // READ lock on alias vr, which here is the ValidatedResources row.
        q.setLockMode(VALIDATION_RESOURCES_ALIAS, LockMode.READ);
        q.setParameter(P_VALIDATION_RESULT_ID, validationResultId, Hibernate.LONG);
        q.setParameter(P_RESOURCE_ID, resourceId, Hibernate.LONG);

        // uniqueResult throws if the same resource is linked more than once to the result.
        return (ValidatedResources) q.uniqueResult();
    }

    /**
     * Get resource for given ID.
     *
     * @param resourceId the resource ID
     * @return the resource object or <code>null</code> if it was not found
     */
    @Transactional(readOnly = true)
    public Resources getResource(final Long resourceId) {
        return getHibernateTemplate().execute(new HibernateCallback<Resources>() {
            public Resources doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = createQuery(session, "FROM Resources r WHERE r.id = :id");
                query.setParameter("id", resourceId);

                return (Resources) query.uniqueResult();
            }
        });
    }

    /**
     * Get resources for given IDs.
     *
     * @param resourceIds the resource IDs
     * @return the list of resource objects or empty list if no resources were found
     */
    @Transactional(readOnly = true)
    public List<Resources> getResources(final Collection<Long> resourceIds) {
        return getHibernateTemplate().execute(new HibernateCallback<List<Resources>>() {
            public List<Resources> doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = createQuery(session, "FROM Resources r WHERE r.id in (:ids)");
                query.setParameterList("ids", resourceIds);

                return query.list();
            }
        });
    }

    /**
     * Get resource UUIDs for given IDs. Map of all resource IDs to UUIDs is returned, IDs not in
     * DB have null UUID.
     *
     * @param resourceIds the resource IDs
     * @return the map of resource IDs to UUIDs
     */
    @Transactional(readOnly = true)
    public Map<Long, String> getResourceUuids(final Collection<Long> resourceIds) {
        return getHibernateTemplate().execute(new HibernateCallback<Map<Long, String>>() {
            public Map<Long, String> doInHibernate(Session session)
                    throws HibernateException, SQLException {
                Query query =
                        createQuery(session, "SELECT r.id, r.resourceUuid FROM Resources r WHERE r.id in (:ids)");
                query.setParameterList("ids", resourceIds);

                // Every requested id becomes a key first, so ids absent from the table map to
                // null. Example: ids {1, 2} with only 1 stored give {1: its UUID, 2: null}.
                Map<Long, String> result = new HashMap<Long, String>();
                for (Long resourceId : resourceIds) {
                    result.put(resourceId, null);
                }

                List queryResults = query.list();
                for (Object queryResult : queryResults) {
                    result.put(((Long)((Object[])queryResult)[0]), ((String)((Object[])queryResult)[1]));
                }

                return result;
            }
        });
    }

    /**
     * Get OK assertions objects list.
     *
     * @return the list of OK assertions objects
     * @param executionId the execution ID
     * @param resultId the result ID
     */
    @Transactional(readOnly = true)
    public List<OkAssertions> getOkAssertions(final Long executionId, final Long resultId) {
        return getHibernateTemplate().execute(new HibernateCallback<List<OkAssertions>>() {
            public List<OkAssertions> doInHibernate(Session session) throws HibernateException, SQLException {
                return getOkAssertionsImpl(session, executionId, resultId);
            }
        });
    }

    /**
     * Get OK assertions objects list.
     *
     * @param executionId the execution ID
     * @param resultId the result ID
     * @param session current session
     * @return the list of OK assertions objects
     */
    private static List<OkAssertions> getOkAssertionsImpl(Session session, Long executionId, Long resultId) {
        Query q = createQuery(session, HQL_GET_OK_ASSERTIONS);
        q.setLockMode(ASSERTIONS_ALIAS, LockMode.READ);
        q.setParameter(P_VALIDATION_RESULT_ID, resultId, Hibernate.LONG);
        q.setParameter(P_VALIDATION_EXECUTION_ID, executionId, Hibernate.LONG);

        return (List<OkAssertions>)q.list();
    }

    /**
     * Get error assertions objects list.
     *
     * @param executionId the execution ID
     * @param resultId the result ID
     * @param eagerFetch <code>true</code> if assertions objects should be eagerly fetched
     * @return the list of error assertions objects
     */
    @Transactional(readOnly = true)
    public List<ErrorAssertions> getErrorAssertions(final Long executionId, final Long resultId, final boolean eagerFetch) {
        return getHibernateTemplate().execute(new HibernateCallback<List<ErrorAssertions>>() {
            public List<ErrorAssertions> doInHibernate(Session session) throws HibernateException, SQLException {
                return getErrorAssertionsImpl(session, executionId, resultId, eagerFetch);
            }
        });
    }

    /**
     * Get error assertions objects list.
     *
     * @param session current session
     * @param executionId the execution ID
     * @param resultId the result ID
     * @param eagerFetch <code>true</code> if assertions objects should be eagerly fetched
     * @return the list of error assertions objects
     */
    private static List<ErrorAssertions> getErrorAssertionsImpl(Session session, Long executionId,
            Long resultId, boolean eagerFetch) {
        String hqlQuery;
        if (eagerFetch) {
            hqlQuery = HQL_GET_ERROR_ASSERTIONS_EAGER;
        } else {
            hqlQuery = HQL_GET_ERROR_ASSERTIONS;
        }

        Query q = createQuery(session, hqlQuery);
        q.setLockMode(ASSERTIONS_ALIAS, LockMode.READ);
        q.setParameter(P_VALIDATION_RESULT_ID, resultId, Hibernate.LONG);
        q.setParameter(P_VALIDATION_EXECUTION_ID, executionId, Hibernate.LONG);

        return (List<ErrorAssertions>)q.list();
    }

    /**
     * Check if validation execution is cancelled.
     *
     * @param executionId execution id
     * @return <code>true</code> if execution is cancelled, <code>false</code> otherwise
     */
    @Transactional(readOnly = true)
    public boolean isExecutionCancelled(final Long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                return isExecutionCancelledImpl(session, executionId);
            }
        });
    }

    /**
     * Check if validation execution is cancelled.
     *
     * @param session current session
     * @param executionId execution id
     * @return <code>true</code> if execution is cancelled, <code>false</code> otherwise
     */
    private static boolean isExecutionCancelledImpl(Session session, Long executionId) {
        ValidationExecution ve =
                (ValidationExecution) session.get(ValidationExecution.class, executionId, LockMode.READ);

        return isExecutionCancelled(ve);
    }

    /**
     * Get the time of last modification of this validation execution. Null is not expected.
     *
     * @param executionId execution id
     * @return time of last modification
     */
    @Transactional(readOnly = true)
    public Long getValidationLastModificationTime(final Long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) throws HibernateException, SQLException {
                return getValidationLastModificationTimeImpl(session, executionId);
            }
        });
    }

    /**
     * Get the time of last modification of this validation execution. Null is not expected.
     *
     * @param session current session
     * @param executionId execution id
     * @return time of last modification
     */
    private static Long getValidationLastModificationTimeImpl(Session session, Long executionId) {
        Query q = createQuery(session, HQL_GET_LAST_MODIF_TIME);
        q.setParameter(P_VALIDATION_EXECUTION_ID, executionId, Hibernate.LONG);

        List list = q.list();

        // An empty list means no execution row. A row with a null time is returned as null.
        if (list.size() == 0) {
            throw new DatabaseException(new L10n("dbreport.error.ve_not_found").arg(executionId));
        }

        return (Long) list.get(0);
    }

    /**
     * Get the ID of first validation result for this validation execution. For single validation returns always the same ID.
     *
     * @param executionId execution id
     * @return the ID of validation result or <code>null</code> if it doesn't exist
     */
    @Transactional(readOnly = true)
    public Long getFirstValidationResultId(final Long executionId) {
        return getHibernateTemplate().execute(new HibernateCallback<Long>() {
            public Long doInHibernate(Session session) throws HibernateException, SQLException {
                return getFirstValidationResultIdImpl(session, executionId);
            }
        });
    }

    /**
     * Get the ID of first validation result for this validation execution. For single validation returns always the same ID.
     *
     * @param session current session
     * @param executionId execution id
     * @return the ID of validation result or <code>null</code> if it doesn't exist
     */
    private static Long getFirstValidationResultIdImpl(Session session, Long executionId) {
        Query q = createQuery(session, HQL_GET_VALIDATION_RESULT_IDS);
        q.setParameter(P_VALIDATION_EXECUTION_ID, executionId, Hibernate.LONG);

        List list = q.list();

        if (list.isEmpty()) {
            return null;
        }

        // "First" is the first row the query returns; the query sets no order.
        return (Long) list.get(0);
    }

    private static boolean isExecutionCancelled(ValidationExecution ve) {
        // ve must not be null; its status is compared with the CANCELED discriminator.
        return ve.getStatus() == ValidationStatus.CANCELED.getDiscriminator();
    }

    private static String getNameFromUri(String uri) {
        if (uri == null) {
            return null;
        }

        String name = null;

        try {
            name = java.net.URI.create(uri).getPath();
        } catch (IllegalArgumentException e) {
            // if it is not possible to parse name => return uri
        }

        if (name != null) {
            if (name.endsWith("/wsdl")) {
                // 5 is the length of "/wsdl", so the slash before it is dropped as well.
                name = name.substring(0, name.length() - 5);
            }

            // All trailing slashes are removed, not just one.
            while (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }

            int lastSlash = name.lastIndexOf('/');
            if (lastSlash >= 0) {
                name = name.substring(lastSlash + 1);
            }
        }

        if (name == null || name.length() == 0) {
            name = uri;
        }

        return name;
    }

    /**
     * Translate ResourceRole to the int role value stored in the database.
     */
    private static int getRoleValue(ResourceRole role) {
        // Null, and any role without its own mapping, is stored as unspecified.
        if (role == null) {
            return MappingConstants.RESOURCE_ROLE_UNSPECIFIED;
        }

        switch (role) {
        case POLICY_REPORT:
            return MappingConstants.RESOURCE_ROLE_POLICY_REPORT;

        case TECHNICAL_POLICY:
            return MappingConstants.RESOURCE_ROLE_TP;

        case VALIDATED_SOURCE:
            return MappingConstants.RESOURCE_ROLE_SOURCE;

        default:
            return MappingConstants.RESOURCE_ROLE_UNSPECIFIED;
        }
    }

    /**
     * Get OkAssertions by ID.
     * @param id the ID
     * @return the OkAssertions object or <code>null</code> if it doesn't exist
     */
    public OkAssertions getOkAssertion(final Long id) {
        return getHibernateTemplate().execute(new HibernateCallback<OkAssertions> () {
            public OkAssertions doInHibernate(Session session) throws HibernateException, SQLException {
                return (OkAssertions) session.get(OkAssertions.class, id);
            }
        });
    }

    /**
     * Get ErrorAssertions by ID.
     * @param id the ID
     * @return the ErrorAssertions object or <code>null</code> if it doesn't exist
     */
    public ErrorAssertions getErrorAssertion(final Long id) {
        return getHibernateTemplate().execute(new HibernateCallback<ErrorAssertions> () {
            public ErrorAssertions doInHibernate(Session session) throws HibernateException, SQLException {
                return (ErrorAssertions) session.get(ErrorAssertions.class, id);
            }
        });
    }

    /**
     * Deadlock-safe block that empties the per-transaction resource caches before a retry. Ids
     * cached during the rolled-back attempt may refer to rows that were never committed.
     */
    public static abstract class CleaningDSBlock<T> extends DeadlockSafeBlock<T> {
        private final DbReportingApiCache cache;

        public CleaningDSBlock(DbReportingApiCache cache) {
            this.cache = cache;
        }

        public void beforeRetry() {
            // clear volatile cache
            cache.getResourceIdMap().clear();
            cache.getUpdatedResourcesSet().clear();
            cache.getInValidatedResourcesSet().clear();
        }
    }

    /**
     * Holds the passed count and the failed counts per severity computed by
     * getAssertionStatistics.
     */
    private static class AssertionStatisticsImpl implements AssertionStatistics {
        private int passedAssertionsCount;
        private Map failedAssertionCountMap;

        private AssertionStatisticsImpl(int passedAssertionsCount, Map failedAssertionCountMap) {
            this.passedAssertionsCount = passedAssertionsCount;
            this.failedAssertionCountMap = failedAssertionCountMap;
        }

        /**
         * A severity with no failed assertions returns 0.
         */
        public int getFailedAssertionsCount(int severity) {
            Integer count = (Integer)failedAssertionCountMap.get(new Integer(severity));

            if (count != null) {
                return count.intValue();
            }

            return 0;
        }

        public int getPassedAssertionsCount() {
            return passedAssertionsCount;
        }
    }

    /**
     * {@inheritDoc}
     */
	@Transactional(readOnly = true)
	public List<Long> getValidationExecutionIds(final int startIndex, final int maxResults) {
        return (List<Long>) getHibernateTemplate().execute(new HibernateCallback() {
            public List<Long> doInHibernate(Session session) throws HibernateException, SQLException {
                return getValidationExecutionIdsImpl(session, startIndex, maxResults);
            }
        });
    }

	private static List<Long> getValidationExecutionIdsImpl(Session session, final int startIndex,
			final int maxResults) {
        // startIndex is the zero-based offset of the first row, and maxResults is the page size.
        return session.createQuery("select id from ValidationExecution")
                .setFirstResult(startIndex).setMaxResults(maxResults).list();
	}

	/**
     * {@inheritDoc}
     */
	@Transactional(readOnly = true)
	public List<ValidationResult> getValidationResults(final int startIndex, final int maxResults) {
        return (List<ValidationResult>) getHibernateTemplate().execute(new HibernateCallback() {
            public List<ValidationResult> doInHibernate(Session session) throws HibernateException, SQLException {
                return getValidationResultsImpl(session, startIndex, maxResults);
            }
        });
    }

	/**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public ValidationResult getValidationResult(final Long id) {
        return (ValidationResult) getHibernateTemplate().execute(new HibernateCallback() {
            public ValidationResult doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("FROM ValidationResult vr LEFT JOIN FETCH vr.source vrs where vr.id = ?");
                query.setLong(0, id);
                return (ValidationResult) query.uniqueResult();
            }
        });
    }

	/**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public ValidationResult getValidationResult(final Uuid uuid) {
        return (ValidationResult) getHibernateTemplate().execute(new HibernateCallback() {
            public ValidationResult doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("FROM ValidationResult vr LEFT JOIN FETCH vr.source vrs where vr.uuid = ?");
                query.setString(0, uuid.toString());
                return (ValidationResult) query.uniqueResult();
            }
        });
    }

	/**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public ValidationExecution getValidationExecution(final Long id) {
        return (ValidationExecution) getHibernateTemplate().execute(new HibernateCallback() {
            public ValidationExecution doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("from ValidationExecution ve where ve.id = ?");
                query.setLong(0, id);
                return (ValidationExecution) query.uniqueResult();
            }
        });
    }

	/**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public ValidationExecution getValidationExecution(final Uuid uuid) {
        return (ValidationExecution) getHibernateTemplate().execute(new HibernateCallback() {
            public ValidationExecution doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("from ValidationExecution ve where ve.uuid = ?");
                query.setString(0, uuid.toString());
                return (ValidationExecution) query.uniqueResult();
            }
        });
    }

	/**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public List<ValidationExecution> getValidationExecutions(final Collection<Uuid> uuids) {
        return (List<ValidationExecution>) getHibernateTemplate().execute(new HibernateCallback() {
            public List<ValidationExecution> doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("from ValidationExecution ve where ve.uuid in (:uuid_list)");
                // A null collection is turned into an empty list.
                query.setParameterList("uuid_list", uuidsToStrings(uuids));
                return query.list();
            }
        });
    }

    /**
     * A null argument yields an empty list.
     */
    private static List<String> uuidsToStrings(Iterable<Uuid> uuids) {
        List<String> result = new ArrayList<String>();
        if (uuids != null) {
            for (Uuid uuid : uuids) {
                result.add(uuid.toString());
            }
        }

        return result;
    }

	private static List<ValidationResult> getValidationResultsImpl(Session session,
			final int startIndex, final int maxResults) {
        return session.createCriteria(ValidationResult.class)
                .setFirstResult(startIndex).setMaxResults(maxResults).list();
	}

    /**
     * Create a HQL query.
     *
     * @param session current session
     * @param queryString the query string
     */
    private static Query createQuery (Session session, String queryString){
        return session.createQuery(queryString);
    }
}
