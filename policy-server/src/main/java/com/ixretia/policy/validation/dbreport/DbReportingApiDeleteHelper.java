/*
 * Deletes validation executions and their results through HQL queries on a Hibernate session
 * supplied by the caller, without opening or committing a transaction itself.
 * deleteValidationsImpl checks permission, refuses when any selected execution is running, and
 * drops the selected executions' results that point at another result. For each remaining result
 * it then promotes the oldest copy, which takes over that result's data and every reference to it,
 * and only then are the executions deleted. Each id condition is built by createHQLQueryWithExecIn
 * from the same executionIds array.
 */
package com.ixretia.policy.validation.dbreport;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.db.DatabaseException;
import com.ixretia.policy.db.HqlUtils;
import com.ixretia.policy.validation.ValidationStatus;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.policy.localization.L10n;

/**
 * Holds only static helpers; the private constructor stops instances from being made.
 */
class DbReportingApiDeleteHelper {

    // HQL query parameter names
    private static final String P_VALIDATION_RESULT_ID_1 = "vrId1";
    private static final String P_VALIDATION_RESULT_ID_2 = "vrId2";
    private static final String P_USER_NAME = "veUserName";

    // HQL query result field aliases
    private static final String A_COUNT = "a_count";
    private static final String A_RESULT_ID = "a_resultId";

    // HQL query execution ids parameter name
    private static final String IN_EXECUTION_IDS = "in_execIds";

    // HQL query - get running status validations from selected validation executions
    private static final String HQL_GET_RUNNING_FROM_SELECTED_EXECS = "SELECT count(*)" +
        " AS a_count FROM ValidationExecution ve WHERE :in_execIds" +
        " AND ve.status = " + ValidationStatus.RUNNING.getDiscriminator();

    // HQL query - delete slave results from selected validation executions
    private static final String HQL_DELETE_SLAVE_RESULTS_FROM_SELECTED_EXECS =
        "DELETE FROM ValidationResult WHERE id != resultId AND id in" +
        " (SELECT vr2.id FROM ValidationResult vr2, ValidationExecution ve" +
            " WHERE vr2.validationExecution.id = ve.id AND :in_execIds)";

    // HQL query - get results from selected validation executions
    private static final String HQL_GET_RESULTS_FROM_SELECTED_EXECS =
        "SELECT vr.id AS a_resultId FROM ValidationResult as vr JOIN vr.validationExecution as ve " +
        " WHERE :in_execIds";

    // HQL query - check selected executions ownership
    private static final String HQL_IS_OWNER_OF_SELECTED_EXECS =
        "SELECT count(*) AS a_count FROM ValidationExecution ve" +
        " WHERE ve.userName != :veUserName AND :in_execIds";

    // HQL query - get the oldest copy referencing the given result
    private static final String HQL_GET_OLDEST_RESULT_COPY =
        "SELECT vr.id AS a_resultId, vr.validationExecution.id AS a_execId FROM ValidationResult vr" +
        " WHERE vr.resultId = :vrId AND vr.id != vr.resultId" +
        " AND vr.validationTime = (SELECT MIN(vr2.validationTime) FROM ValidationResult vr2" +
            " WHERE vr2.resultId = :vrId and vr2.id != vr.resultId)";


    // HQL query - redirect result join references in result copies
    private static final String HQL_UPDATE_REDIRECT_RESULTS =
        "UPDATE ValidationResult SET resultId = :vrId2 WHERE resultId = :vrId1";

    // HQL query - redirect result referenced StackTraces
    private static final String HQL_UPDATE_REDIRECT_VALIDATION_STACKTRACE =
        "UPDATE ValidationStackTrace SET validationResultId = :vrId2" +
        " WHERE validationResultId = :vrId1";

    // HQL query - redirect result referenced ValidatedResources
    private static final String HQL_UPDATE_REDIRECT_VALIDATED_RESOURCES =
        "UPDATE ValidatedResources SET validationResult.id = :vrId2" +
        " WHERE validationResult.id = :vrId1";

    // HQL query - redirect result referenced OkAssertions
    private static final String HQL_UPDATE_REDIRECT_OK_ASSERTIONS =
        "UPDATE OkAssertions SET validationResult.id = :vrId2," +
        " validationExecution.id =  :veId" +
        " WHERE validationResult.id = :vrId1";

    // HQL query - redirect result referenced ErrorAssertions
    private static final String HQL_UPDATE_REDIRECT_ERROR_ASSERTIONS =
        "UPDATE ErrorAssertions SET validationResult.id = :vrId2," +
        " validationExecution.id =  :veId WHERE validationResult.id = :vrId1";


    // HQL query - delete validation execution
    private static final String HQL_DELETE_SELECTED_EXECS =
        "DELETE FROM ValidationExecution WHERE :in_execIds";


    private DbReportingApiDeleteHelper() {
    }

    /**
     * Redirection reads the selected executions' results and loads the old result entities, so it
     * must run before the executions are deleted.
     */
    public static void deleteValidationsImpl(Session session, Long[] executionIds) throws DatabaseException {

        // A null array throws NullPointerException here; an empty one returns before any
        // permission check or query.
        if (executionIds.length == 0) {
            // there is nothing to do
            return;
        }

        String user = SecurityContext.current().getName();
        // Refuses when the user name is null, or when the user is neither a PolicyValidator who
        // owns every selected execution nor a PolicyAdministrator. Because of short-circuit
        // evaluation, isOwnerOfExecs runs only for PolicyValidator users. A PolicyAdministrator
        // passes whether or not they own the executions.
        if (user == null || !(SecurityContext.current().isInRole("PolicyValidator")
            && isOwnerOfExecs(session, executionIds, user)) && !SecurityContext.current().isInRole("PolicyAdministrator")) {
            // The exception carries 403, the HTTP Forbidden status code, along with the user name
            // in the message.
            throw new DatabaseException(new L10n("validation.error.delete-no-permission")
                .arg(user), 403);
        }

        // make sure no running status validations are wiped
        checkIfExecsNotRunning(session, executionIds);

        // delete referencing results
        deleteReferencingResultsInExecs(session, executionIds);


        // redirect results
        List referencedResultIds = getResultsInExecs(session, executionIds);
        // Holds the ids still left in the selected executions after the referencing results were
        // deleted; each Long is unboxed for redirection.
        for (Object referencedResultId : referencedResultIds) {
            long resultId = (Long) referencedResultId;
            redirectResultReferences(session, resultId);
        }

        // delete validation executions
        deleteExecutions(session, executionIds);
    }

    private static void deleteExecutions(Session session, Long[] executionIds) {
        // Uses the bare column id because this DELETE has no ve alias, unlike the other queries,
        // which use ve.id.
        Query query = createHQLQueryWithExecIn(session, HQL_DELETE_SELECTED_EXECS, executionIds, "id");
        query.executeUpdate();
    }

    private static void redirectResultReferences(Session session, long resultId) {
        // Worked case: result 10 is being removed, and results 21 (older) and 35 (newer) in other
        // executions have resultId 10. The oldest copy is 21, so 21 receives result 10's data and
        // rows, and afterwards both 21 and 35 have resultId 21.
        List oldestCopies = getOldestCopies(session, resultId);
        // With no copy there is no row to promote, so the references stay on this result.
        if (oldestCopies.isEmpty()) {
            // there are no copies to redirect to
            return;
        }
        // If several copies share the earliest validationTime, the first row returned is used.
        // Index 0 is the copy's result id and index 1 its execution id, matching the select order
        // of the query.
        Object[] oldestCopy = (Object[]) oldestCopies.get(0);
        long oldestCopyId = (Long) oldestCopy[0];
        long oldestExecId = (Long) oldestCopy[1];

        // copy data from old result to new one (previously the oldest copy validation result)
        moveResultData(session, resultId, oldestCopyId);

        // Update the VR.resultId references.
        redirectResultReferencesInCopies(session, resultId, oldestCopyId);
        // update stack trace, validated resource and assertion references
        redirectResultReferencesInOtherTables(session, resultId, oldestCopyId, oldestExecId);
    }

    /**
     * Repoints the stack-trace, validated-resource, OK-assertion and error-assertion rows from the
     * old result to the new one. The two assertion updates also move those rows to the new
     * result's execution.
     */
    private static void redirectResultReferencesInOtherTables(
        Session session, long oldResultId, long newResultId, long newExecId) {
        Query query = createQuery(session, HQL_UPDATE_REDIRECT_VALIDATION_STACKTRACE);
        query.setLong(P_VALIDATION_RESULT_ID_1, oldResultId);
        query.setLong(P_VALIDATION_RESULT_ID_2, newResultId);
        query.executeUpdate();

        Query validatedResourcesQuery = createQuery(session, HQL_UPDATE_REDIRECT_VALIDATED_RESOURCES);
        validatedResourcesQuery.setLong(P_VALIDATION_RESULT_ID_1, oldResultId);
        validatedResourcesQuery.setLong(P_VALIDATION_RESULT_ID_2, newResultId);
        validatedResourcesQuery.executeUpdate();

        Query okAssertionsQuery = createQuery(session, HQL_UPDATE_REDIRECT_OK_ASSERTIONS);
        okAssertionsQuery.setLong(P_VALIDATION_RESULT_ID_1, oldResultId);
        okAssertionsQuery.setLong(P_VALIDATION_RESULT_ID_2, newResultId);
        okAssertionsQuery.setLong("veId", newExecId);
        okAssertionsQuery.executeUpdate();

        Query errorAssertionsQuery = createQuery(session, HQL_UPDATE_REDIRECT_ERROR_ASSERTIONS);
        errorAssertionsQuery.setLong(P_VALIDATION_RESULT_ID_1, oldResultId);
        errorAssertionsQuery.setLong(P_VALIDATION_RESULT_ID_2, newResultId);
        errorAssertionsQuery.setLong("veId", newExecId);
        errorAssertionsQuery.executeUpdate();
    }

    private static void redirectResultReferencesInCopies(
        Session session, long oldResultId, long newResultId) {
        // Every result whose resultId is the old id switches to the new id. That includes the
        // promoted copy itself, which becomes self-referencing, with id equal to resultId.
        Query query = createQuery(session, HQL_UPDATE_REDIRECT_RESULTS);
        query.setLong(P_VALIDATION_RESULT_ID_1, oldResultId);
        query.setLong(P_VALIDATION_RESULT_ID_2, newResultId);
        query.executeUpdate();
    }

    /**
     * Copies last, resultCode and errorHint from the old result onto the promoted one; if either
     * entity is missing, nothing is copied but the flush still runs.
     */
    private static void moveResultData(Session session, long oldResultId, long newResultId) {
        ValidationResult vrOld = (ValidationResult)
            session.get(ValidationResult.class, oldResultId);
        ValidationResult vrNew = (ValidationResult)
            session.get(ValidationResult.class, newResultId);
        if (vrOld != null && vrNew != null) {
            vrNew.setLast(vrOld.getLast());
            vrNew.setResultCode(vrOld.getResultCode());
            vrNew.setErrorHint(vrOld.getErrorHint());
        }

        // Pushes the copied values to the tables before the bulk updates that follow change rows
        // directly there.
        session.flush();
    }

    private static List getOldestCopies(Session session, long resultId) {
        // Returns two-column rows for the copies whose validationTime equals the minimum found by
        // the subquery; more than one row comes back when copies tie.
        Query query = session.createQuery(HQL_GET_OLDEST_RESULT_COPY);        query.setLong("vrId", resultId);
        return query.list();
    }

    private static List getResultsInExecs(Session session, Long[] executionIds) {
        Query query = createHQLQueryWithExecIn(
            session, HQL_GET_RESULTS_FROM_SELECTED_EXECS, executionIds, "ve.id");
        return query.list();
    }

    /**
     * Counts the selected executions whose userName differs from the given user, and returns true
     * only when that count is 0; ids with no execution row add nothing. Example: three ids, one
     * owned by someone else, give a count of 1 and a result of false.
     */
    private static boolean isOwnerOfExecs(Session session, Long[] executionIds, String userName) {
        Query query = createHQLQueryWithExecIn(
            session, HQL_IS_OWNER_OF_SELECTED_EXECS, executionIds, "ve.id");
        query.setString(P_USER_NAME, userName);
        Object result = query.uniqueResult();
        return (Long) result <= 0L;
    }

    /**
     * Removes only results whose id differs from resultId, the copies that point at another
     * result; results that are their own reference stay for redirection.
     */
    private static void deleteReferencingResultsInExecs(Session session, Long[] executionIds) {
        Query query = createHQLQueryWithExecIn(
            session, HQL_DELETE_SLAVE_RESULTS_FROM_SELECTED_EXECS, executionIds, "ve.id");
        query.executeUpdate();
    }

    private static void checkIfExecsNotRunning(Session session, Long[] executionIds)
        throws DatabaseException {
        Query query = createHQLQueryWithExecIn(
            session, HQL_GET_RUNNING_FROM_SELECTED_EXECS, executionIds, "ve.id");
        // count(*) comes back as a Long; any nonzero value stops the whole delete before any row
        // is changed.
        long runningCount = (Long)query.uniqueResult();
        if (runningCount != 0) {
            // some execution is running, cannot delete
            throw new DatabaseException(new L10n("dbreport.error.refused_delete_running_exec"));
        }
    }

    /**
     * Binds the executionIds array as Long values against columnName, under the in_execIds marker
     * in the query text.
     */
    private static Query createHQLQueryWithExecIn(
        Session session, String hqlQuery, Long[] executionIds, String columnName) {
        return HqlUtils.createHQLQueryWithIns(
            session, hqlQuery, IN_EXECUTION_IDS,
            new HqlUtils.InData(columnName, Arrays.asList(executionIds), Hibernate.LONG));
    }

    private static Query createQuery(Session session, String queryString) {
        return session.createQuery(queryString);
    }
}
