/*
 * Runs server-side validation of policy reports from JMS validation messages and records the
 * outcome in the reporting database. A PREPARE_POLICY_REPORT message waits until its execution row
 * exists, stores the policy report as a task resource, sends one VALIDATE message per subrequest
 * and then sets the execution's expected result count. A VALIDATE message waits for that count to
 * be set, resolves the technical policies, and then either reuses an earlier result whose inputs
 * are unchanged or runs the validation engine and stores a new result or a failure result.
 * Database steps go through the deadlock-safe runner. After each item the execution is checked for
 * completion so that the request's callback can be notified.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.audit.Event;
import com.hp.ixretia.audit.EventDispatcher;
import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.audit.EventResult;
import com.hp.ixretia.repository.sdm.ValuesFactory;
import com.hp.ixretia.repository.sdm.generated.artifacts.sys.HpsoaPolicyReportArtifact;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.db.DatabaseException;
import com.ixretia.policy.db.DeadlockSafeBlock;
import com.ixretia.policy.db.DeadlockSafeRunner;
import com.ixretia.policy.util.EJBUtils;
import com.ixretia.policy.util.ExceptionHelper;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.util.RestException;
import com.ixretia.policy.util.URIHelper;
import com.ixretia.policy.validation.dbreport.DbReportingApiCache;
import com.ixretia.policy.validation.dbreport.DbReportingDao;
import com.ixretia.policy.validation.dbreport.DbReportingDaoImpl;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;
import com.ixretia.policy.validation.listeners.ResourceSet;
import com.ixretia.policy.validation.listeners.ValidationCacheListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.localization.LocalizedException;
import org.springframework.beans.factory.annotation.Required;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.technical.PolicyReference;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;
import org.ixretia.policy.validation.AssertionStatistics;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationException;
import org.ixretia.xml.XMLException;

/**
 * Do the job for validation
 */
public class ServerValidationImpl {

    private EventFactory eventFactory;
    /**
     * Each database step in this class is wrapped in a block that this runner executes, usually a
     * CleaningDSBlock bound to the caller's DbReportingApiCache.
     */
    private DeadlockSafeRunner deadlockSafeRunner;

    private ValuesFactory valuesFactory;
    private Utils utils;

    /**
     * Shared static logger; most messages are debug traces guarded by isDebugEnabled so that the
     * strings are only built when debug is on.
     */
    private static final Log cat = LogFactory.getLog(ServerValidationImpl.class);


    /**
     * These three wait settings are read once, when the class loads, and drive the backoff loop in
     * waitForDatabase: the first sleep, the total time budget, and the factor by which each later
     * sleep grows.
     */
    private static final int INITIAL_WAIT_TIME = Configuration.getValidationWaitTime(); // ms
    private static final int WAIT_TIMEOUT = Configuration.getValidationWaitTimeout(); // ms
    private static final float WAIT_ITERATION_COEF = Configuration.getValidationWaitIterationCoef();

    /**
     * Selects which database condition waitForDatabase polls: the saved execution row before
     * preparation, or the expected result count before a VALIDATE item is processed.
     */
    private enum WaitForDbReason {
        VALIDATION_START,
        EXPECTED_RESULT_COUNT_SET
    }

    /**
     * Also fixed at class load; when false, getReusableValidationResult returns null at once, so
     * every item runs the validation engine.
     */
    private static final boolean REUSE_REPORTS = Configuration.isValidationReuseReports();

    private PlatformRestUriBuilder platformRestUriBuilder;

    private DbReportingDao dbReportingDao;

    private ServerValidationDao serverValidationDao;

    /**
     * Each setter below is marked for Spring's required-property check, so a bean definition that
     * leaves one unset fails when the container checks required properties instead of failing
     * later with a null field.
     */
    @Required
    public void setValuesFactory(ValuesFactory valuesFactory) {
        this.valuesFactory = valuesFactory;
    }

    @Required
    public void setUtils(Utils utils) {
        this.utils = utils;
    }

    @Required
    public void setEventFactory(EventFactory eventFactory) {
        this.eventFactory = eventFactory;
    }

    @Required
    public void setDeadlockSafeRunner(DeadlockSafeRunner deadlockSafeRunner) {
        this.deadlockSafeRunner = deadlockSafeRunner;
    }

    @Required
    public void setPlatformRestUriBuilder(PlatformRestUriBuilder platformRestUriBuilder) {
        this.platformRestUriBuilder = platformRestUriBuilder;
    }

    @Required
    public void setDbReportingDao(DbReportingDao dbReportingDao) {
        this.dbReportingDao = dbReportingDao;
    }

    @Required
    public void setServerValidationDao(ServerValidationDao serverValidationDao) {
        this.serverValidationDao = serverValidationDao;
    }

    /**
     * <p>Processes a JMS validation request: either prepares the validation of a policy report
     * (splitting it into per technical policy validation messages) or validates the request items.</p>
     * <p/>
     *
     * @throws org.ixretia.policy.validation.ValidationException an exception may be thrown while validating. This is only system error
     *                                                            signalisation, information about error on policy report and resources is stored
     *                                                            to appropriative object.
     */
    void validate(JMSValidationRequest req) throws ValidationException {
        if (cat.isDebugEnabled()) {
            cat.debug("validate(" + req + ")");
        }
        // Assumes the request has at least one item; only the first item's execution id drives the
        // PREPARE branch and this null check.
        Long firstExecutionId = req.getItems().get(0).getExecutionId();
        if (firstExecutionId == null) {
            throw new ValidationException(new L10n("validation.error.illegal-argument-ex").arg("executionId = null"));
        }
        // A fresh cache per message, used only by the PREPARE branch; VALIDATE items each create
        // their own.
        DbReportingApiCache dbApiCache = new DbReportingApiCache();
        try {
            switch(req.getMessageType()) {
                case PREPARE_POLICY_REPORT:
                    // Preparation must not start before the execution row is saved; if it never
                    // appears within the timeout, a ValidationException propagates out of this
                    // method.
                    waitForDatabase(WaitForDbReason.VALIDATION_START, firstExecutionId);
                    try {
                        // A cancelled execution is skipped silently: nothing is stored or sent for
                        // it.
                        if (!dbReportingDao.isExecutionCancelled(firstExecutionId)) {
                            preProcessPolicyReportValidationRequest(dbApiCache, req);
                        }
                    } catch (Exception e) {
                        // Any failure while preparing marks the whole execution failed, with the
                        // exception as cause. A RuntimeException from that attempt is only logged,
                        // so the original error is not replaced by a secondary one.
                        try {
                            endValidationAsFailed(firstExecutionId, null, e, req.getItems().get(0));
                        } catch(RuntimeException x) {
                            cat.error(null, x);
                        }
                    }
                    break;
                case VALIDATE:
                    processValidationRequest(req);
                    break;
            }
        } catch (RuntimeException e) {
            // Runtime errors from either branch, including database errors raised inside
            // deadlock-safe blocks, are rethrown as one localized ValidationException.
            throw new ValidationException(new L10n("validation.error.db-reporting-ex"), e);
        }
    }

    /**
     * Records the execution as failed, with either a message or an exception, and then notifies
     * the request's callback if one is set. Building the callback entry needs a user name from the
     * security context, so this can still throw ValidationException after the database update has
     * run.
     */
    private void endValidationAsFailed(final Long executionId,
            final String errorMessage, final Throwable exception,
            JMSValidationRequest.ValidationItem item)
                    throws DatabaseException, ValidationException {
        if (cat.isDebugEnabled()) {
            cat.debug("endValidationAsFailed(" + executionId + ")");
        }
        // The DAO call runs inside the deadlock-safe runner, the same as every other write to the
        // reporting tables in this class.
        deadlockSafeRunner.runDeadlockSafe("endValidationAsFailed", new DeadlockSafeBlock() {
            public Object doWork() {
                dbReportingDao.endValidationAsFailed(executionId, errorMessage, exception);
                return null;
            }
        });
        // The callback is taken from the item's own request. For the PREPARE path that is the
        // policy report request, not a per-policy subrequest.
        ValidationRequest req = item.getRequest();
        ValidationCallback callback = req.getValidationCallback();
        if (callback != null) {
            ValidationApi.ValidationEntry entry = createValidationEntry(item, req);
            validationComplete(callback, entry);
        }
    }

    /**
     * Shared two-slot result for the reuse lookup. A null id in slot 1 means that nothing can be
     * reused. The code here only reads it and never modifies it.
     */
    private static final Object[] EMPTY_RESULT = new Object[] {null, null};//no reusable result

    /**
     *
     * @return Long with id of previous validation result, null if no such result can be reused.
     */
    private Long getReusableValidationResult(
            DbReportingApiCache dbApiCache, ResourceLocatorImpl locator,
            ValidationRequest req, Map<String, TechnicalPolicy> tpMap) {
        // Returns the id of an earlier validation result that can be copied for this request. It
        // returns null when reuse is disabled, when no candidate exists, when a stored resource
        // has changed, when an external absolute URI is out of date, or when the lookup throws a
        // RuntimeException.
        cat.debug("getReusableValidationResult()");
        if (!REUSE_REPORTS) {
            cat.debug("-> reuse disabled");
            return null;
        }

        //find newest revision date of any assertion as fallback date for lastValidationResult
        Date newestAssertionDate = new Date(0);
        // TODO this is much broader than necessary, usually only some asserions have changed.
        // The code should better interpret changes of assertions in db instead of comaring fallbackTime.
        for (TechnicalPolicy tp : tpMap.values()) {
            // The date starts at the epoch and rises to the latest revision time of any assertion
            // across all technical policies. For example, assertions revised on day 3 and on day 7
            // yield day 7. That date is passed to the DAO lookup.
            List<PolicyAssertion> alist = tp.getAllAssertions(true);
            for (PolicyAssertion a : alist) {
                Date d = a.getAssertionDefinition().getMetadata().getRevisionTime();
                if (newestAssertionDate.before(d))
                    newestAssertionDate = d;
            }
        }
        cat.debug("   newest assertion from " + newestAssertionDate);
        //get last validation result
        final Date nad = newestAssertionDate;
        // The block returns two values as one array, because the id and the external resource
        // times are produced together inside a single deadlock-safe unit.
        Object[] retVal;
        try {
            retVal = deadlockSafeRunner.runDeadlockSafe("findReusableResult", new DbReportingDaoImpl.CleaningDSBlock<Object[]>(dbApiCache) {
                public Object[] doWork() {
                    ValidationResult lvr = dbReportingDao.getLastValidationResultFor(dbApiCache, req, nad);
                    if (lvr != null) {
                        if (cat.isDebugEnabled())    
                            cat.debug("   found candidate result " + lvr.getId() + " run on " +
                                lvr.getValidationTime() + ", LC = " + lvr.getLifecycleUuid());
                        // A candidate is rejected when the DAO reports a change to its recorded
                        // resources since its validation time, for its lifecycle UUID.
                        if (dbReportingDao.hasResourcesChanged(lvr.getId(), lvr.getValidationTime(), lvr.getLifecycleUuid())) {
                            cat.debug("   some resource(s) changed!");
                            return EMPTY_RESULT;//we return array of URIAndDate in first and Long in second position - not possible to use union data
                        }
                        // For a usable candidate, this gets the recorded URI and time of each
                        // resource that was validated externally, so that they can be rechecked
                        // outside the database block.
                        ResourceLocatorImpl.URIAndDate[] uad = dbReportingDao.getExternalValidatedResourceTimes(lvr.getId());
                        return new Object[] {uad, lvr.getId()};
                    }
                    cat.debug("   no previous result found");
                    return EMPTY_RESULT;
                }
            });
        } catch(RuntimeException e) {
            // A database failure here does not fail the validation. It only disables reuse, so the
            // item is validated from scratch.
            cat.debug("-> exception, no reusable result found", e);
            return null;
        }
        ResourceLocatorImpl.URIAndDate[] urisAndDates = (ResourceLocatorImpl.URIAndDate[])retVal[0];
        Long lastValidationResult = (Long)retVal[1];
        
        // A null id covers both cases where the block returns EMPTY_RESULT: no candidate was
        // found, or a resource changed.
        if (lastValidationResult == null) {
            cat.debug("-> no reusable result found");
            return null;
        }
        //check external dependencies
        if (urisAndDates != null) {
            // Only absolute, non-"resource:" URIs are checked live. For example, a URI with an
            // http scheme is kept, a "resource:" URI is dropped, and a relative path such as
            // a/b.xsd is dropped. URI.create can throw IllegalArgumentException here, outside the
            // try above; processValidationRequestItem turns that into a reuse-failed message.
            List<ResourceLocatorImpl.URIAndDate> absoluteUriAndDates = new ArrayList<ResourceLocatorImpl.URIAndDate>();
            for (ResourceLocatorImpl.URIAndDate urisAndDate : urisAndDates) {
                String uri = urisAndDate.uri;
                if (!uri.startsWith("resource:") && URI.create(uri).isAbsolute())
                    absoluteUriAndDates.add(urisAndDate);
            }
            // If no external URIs remain, the check is skipped and the result is reused.
            // Otherwise, every kept URI must pass the locator's up-to-date check.
            if (!absoluteUriAndDates.isEmpty() && !locator.resourcesUpToDate(absoluteUriAndDates.toArray(
                    new ResourceLocatorImpl.URIAndDate[absoluteUriAndDates.size()]))) {
                cat.debug("-> any of absolute URIs changed, not reusable");
                return null;//any external resource is not up to date or exception during checking
            }
        }

        cat.debug("-> reusing result " + lastValidationResult);
        return lastValidationResult;
    }

    /**
     * This method has following responsibilities:
     *   - store the policy report as a task resource
     *   - split the request into one validation message per technical policy and send them
     *   - set the expected result count of the execution
     *   - mark the validation as complete when done
     */
    private void preProcessPolicyReportValidationRequest(DbReportingApiCache dbApiCache, JMSValidationRequest jmsReq) throws ValidationException, DatabaseException {

        // Only the first item is prepared. Its execution id, UUID and request are copied into
        // every subrequest message below.
        JMSValidationRequest.ValidationItem validationItem = jmsReq.getItems().get(0);
        final Long executionId = validationItem.getExecutionId();
        final ValidationRequest request = validationItem.getRequest();
        if (cat.isDebugEnabled()){
            cat.debug("preProcessPolicyReportValidationRequest(" + executionId + ")");
        }

        // Once the expected result count is set, this execution has been split before. The method
        // then skips storing and sending, and only attempts completion.
        if (isExpectedResultCountSet(executionId)) {
            completeValidationExecution(validationItem, request);
            return;
        }
        //get policy report and put it into resource table
        Uuid policyReportUuid = valuesFactory.toUuid(request.getPolicyReportUuid());
        // The report is loaded by UUID and then recorded for the execution with the POLICY_REPORT
        // role before any technical policy is looked at.
        HpsoaPolicyReportArtifact policyReport = utils.getPolicyReport(policyReportUuid);

        final HpsoaPolicyReportArtifact fPolicyReport = policyReport;
        // Storing the report as a task resource happens before the empty-policy check, so the
        // report is recorded even when the execution then fails.
        deadlockSafeRunner.runDeadlockSafe("addToTaskResources",
                new DbReportingDaoImpl.CleaningDSBlock<Object>(dbApiCache) {
            public Object doWork() {
                dbReportingDao.addToTaskResources(dbApiCache, executionId, request.getPolicyReportURI(), fPolicyReport,
                    ResourceRole.POLICY_REPORT);
                return null;
            }
        });
        //get technical policies referenced in policy report
        List<String> tpUris = utils.getTechnicalPolicyUris(policyReport);
        // A report with no technical policy URIs ends the execution as failed. It still calls
        // completion, so the callback can fire if the DAO now reports the execution done.
        if (tpUris.isEmpty()) {
            // add failed validation
            try {
                String errorMessage = new L10n("validation.errormsg.policyReport-has-no-tps").toString();
                endValidationAsFailed(executionId, errorMessage, null, validationItem);
            } catch(RuntimeException x) {
                cat.error(null, x);
            }
            completeValidationExecution(validationItem, request);
            return;
        }
        // One subrequest is built per technical policy URI from the report; the size of this list
        // becomes the expected result count.
        List<ValidationRequest> newRequests = utils.createSubrequestForPolicyReportRequest(request,
            policyReport.get_uuid(), tpUris);

        final List<JMSValidationRequest> messages = new ArrayList<JMSValidationRequest>(newRequests.size());
        for(ValidationRequest newRequest : newRequests) {
            // Each message is a VALIDATE message with exactly one item. The message uses the
            // incoming message's priority, while the queue name below is derived from the
            // request's priority.
            messages.add(new JMSValidationRequest(JMSValidationRequest.MessageType.VALIDATE, jmsReq.getPriority(),
                Arrays.asList(new JMSValidationRequest.ValidationItem(
                    newRequest, executionId, validationItem.getExecutionUuid()))));
        }
        // Sending and setting the count share one deadlock-safe block, and the send comes first. A
        // send failure is logged and raised as a DatabaseException, so the count stays unset.
        deadlockSafeRunner.runDeadlockSafe("preProcessPolicyReportValidation", new DeadlockSafeBlock() {
            public Object doWork() {
                try {
                    EJBUtils.jmsSendMessages(EJBUtils.getQueueName(request.getPriority()),
                        request.getPriority(), messages);
                } catch (Exception e) {
                    cat.error(null, e);
                    throw new DatabaseException(new L10n("dbreport.error.failed_send_jms"), e);
                }
                // Setting this count is what releases VALIDATE workers that are waiting in
                // waitForDatabase with EXPECTED_RESULT_COUNT_SET for this execution.
                dbReportingDao.updateExpectedResultCount(executionId, messages.size());
                return null;
            }
        });
        // This may report the execution done at once if the DAO finds that all expected results
        // already exist; otherwise, later VALIDATE items complete it.
        completeValidationExecution(validationItem, request);
    }

// /////////////////////////////////////////PROCESS VALIDATE MESSAGE///////////////////////////////////////////////////

    /**
     *
     * This method has following responsibilities:
     *   - validate if input request is valid
     *   - wait if previous validations proceed
     *   - create appropriate validation results
     *   - mark the validations as complete
     */
    private void processValidationRequest(JMSValidationRequest jmsReq) throws ValidationException, DatabaseException {

        // request is not null
        List<JMSValidationRequest.ValidationItem> items = jmsReq.getItems();

        //assert that resourceUri is same for all items
        Iterator<JMSValidationRequest.ValidationItem> i = items.iterator();
        // All items in one message must name the same source URI, and the first one sets the
        // reference. This assumes a non-empty item list; a mismatch rejects the whole message
        // before any item is processed.
        String sourceUri = i.next().getRequest().getSourceURI();
        while (i.hasNext()) {
            if (!i.next().getRequest().getSourceURI().equals(sourceUri)) {
                throw new ValidationException(new L10n("validation.error.jms-message-no-common-source"));
            }
        }
        // resource locator cache
        ResourceLocatorCache locatorCache = new ResourceLocatorCacheImpl();

        // One locator cache is shared across these items, which is possible because they all
        // validate the same source.
        for (JMSValidationRequest.ValidationItem item : items) {
            String resource = item.getExecutionId().toString() + " " + item.getRequest().getSourceURI();
            Long result = null;
            // A start and an end audit event bracket each item. The resource label is the
            // execution id, then a space, then the source URI.
            Event ae = eventFactory.createEvent(ValidationEvent.getBaseDescriptor(),
                    ValidationEvent.START_JMS, EventResult.INFO, resource,
                    new L10n("validation.audit.jms-validation-start").arg(item.getRequest().getType()).toString());
            EventDispatcher.instance().fireEvent(ae);
            try {
                // The result is null when the item was cancelled, was already saved, or reused an
                // earlier result. A new id is returned only when doValidate stored a result.
                result = processValidationRequestItem(item, locatorCache);
            } finally {
                // The end event is fired even when processing throws. Only the end event on the
                // success path carries the result id.
                Event event;
                if (result != null) {
                    event = eventFactory.createEvent(ValidationEvent.getBaseDescriptor(),
                        ValidationEvent.END_JMS, EventResult.INFO, resource + " " + result.toString(),
                        new L10n("validation.audit.jms-validation-end-result").arg(result.toString()).toString());
                } else {
                    event = eventFactory.createEvent(ValidationEvent.getBaseDescriptor(),
                        ValidationEvent.END_JMS, EventResult.INFO, resource,
                        new L10n("validation.audit.jms-validation-end").toString());
                }
                EventDispatcher.instance().fireEvent(event);
            }
            // Completion is checked after each item. It is not reached if that item threw, because
            // the exception leaves the loop.
            completeValidationExecution(item, item.getRequest());
        }

        //notify any requester of cancelled validations
        //use a HashMap to remember visited executions, because there may be multiple
        //validations for one execution id. Remember one of multiple JMS requests
        //to call validation callback with ValidationEntry.
        Map<Long, JMSValidationRequest.ValidationItem> visitedExecs = new HashMap<Long, JMSValidationRequest.ValidationItem>();
        // The first item seen for each execution id is kept. Its request supplies the callback and
        // the entry data for that execution.
        for (JMSValidationRequest.ValidationItem item : items) {
            Long executionId = item.getExecutionId();
            if (visitedExecs.containsKey(executionId)) continue;
            visitedExecs.put(executionId, item);
        }
        Set<Long> visitedExecIds = visitedExecs.keySet();
        // For each distinct execution that is cancelled, the callback is notified once here.
        // Cancelled items returned null earlier and have no other notification.
        for (Long executionId : visitedExecIds) {
            if (dbReportingDao.isExecutionCancelled(executionId)) {
                JMSValidationRequest.ValidationItem item = visitedExecs.get(executionId);
                ValidationRequest req = item.getRequest();
                ValidationCallback callback = req.getValidationCallback();
                if (callback != null) {
                    ValidationApi.ValidationEntry entry = createValidationEntry(item, req);
                    validationComplete(callback, entry);
                }
            }
        }
    }

    /**
     *
     * @return Long with id of validation result, null if no new validation result has been created
     * while processing request.
     */
    private Long processValidationRequestItem(JMSValidationRequest.ValidationItem item, ResourceLocatorCache locatorCache)
            throws ValidationException, DatabaseException {
        // Each item gets its own cache; all of this item's database blocks share it.
        DbReportingApiCache dbApiCache = new DbReportingApiCache();

        // Blocks until the prepare step has set the expected result count for this execution, or
        // times out with a ValidationException.
        waitForDatabase(WaitForDbReason.EXPECTED_RESULT_COUNT_SET,
            item.getExecutionId());
        // This check comes after the wait, so a cancellation made during preparation is also seen.
        if (dbReportingDao.isExecutionCancelled(item.getExecutionId())) {
            return null; //this will cause the item to be skipped and later will cause the ValidationCallback to be invoked, when all items are processed
        }
        // Checks below only set failMessage and do not return, so a failure is still stored as a
        // result by doValidate. A later check can overwrite an earlier message.
        String failMessage = null;
        Throwable failedOnException = null;
        Long executionId = item.getExecutionId();
        ValidationRequest req = item.getRequest();
        if (cat.isDebugEnabled()) {
            cat.debug("processValidationRequest(" + req + ")");
        }

        //validate source URI
        try {
            //noinspection ResultOfObjectAllocationIgnored
            new URI(req.getSourceURI());
        } catch (URISyntaxException e) {
            failMessage = new L10n("validation.errormsg.invalid-source-url").arg(req.getSourceURI()).toString();
            cat.debug(failMessage);
        }

        //check if policy report is already validated
        try {
            // A subrequest with no technical policy URIs is recorded as failed rather than
            // skipped.
            if (req.getTpURIs().length == 0) {
                failMessage = new L10n("validation.errormsg.policyReport-has-no-tps").toString();
                cat.debug(failMessage);
            }
            // If a result already exists for this execution, report, source and policy set, the
            // item ends with no new result. This check runs only when no failure has been found
            // yet.
            if (failMessage == null && isValidationResultSaved(dbApiCache, item.getExecutionId(), req.getPolicyReportURI(), req.getSourceURI(), req.getTpURIs())) {
                return null;
            }
            //Technical policies from policy report are tested in following step
        } catch (Exception e) {
            cat.debug("Got exception", e);
            // Any exception from the saved-result check becomes a failure message and keeps the
            // exception for the stored result.
            failMessage = new L10n("validation.errormsg.get-policyReport-fail").arg(e.getMessage()).toString();
            failedOnException = e;
        }
        //initialize resource locator
        CredentialsList credentials = req.getCredentials();
        // The locator is built even for failed items, because doValidate reads its recorded
        // resource roles in either case.
        ResourceLocatorImpl locator = new ServerResourceLocatorImpl(credentials, req.getValidationTime(), false, locatorCache);
        //resolve technical policies
        Map<String, TechnicalPolicy> tpMap = null;
        Set<RequestUriAndMetadataAndRole> rmdrSet = null;//RequestUri and metadata and role
        Long reusableValidationResult = null;
        if (failMessage == null) {
            try {
                cat.debug("Resolving technical policies: " + Arrays.toString(req.getTpURIs()));
                // This is a static lookup keyed by the original request URIs; the roles set is
                // derived from the same map.
                tpMap = getTechnicalPolicies(req.getTpURIs(), credentials);
                rmdrSet = getRequestUriAndMetadataAndRoles(tpMap);
            } catch (StoreException e) {
                // A REST "document not found" cause gets its own message naming the missing URL.
                // Every other store or general error gets the generic resolve-failed message.
                Throwable ec = e.getCause();
                if (ec instanceof RestException) {
                    RestException re = (RestException)ec;
                    if (RestException.Code.DOCUMENT_NOT_FOUND.equals(re.getCode())) {
                        failMessage = new L10n("validation.errormsg.get-tp.document-not-found").arg(re.getURL()).toString();
                        failedOnException = e;
                    } else {
                        failMessage = new L10n("validation.errormsg.resolve-tps-failed").arg(e.getMessage()).toString();
                        failedOnException = e;
                    }
                } else {
                    failMessage = new L10n("validation.errormsg.resolve-tps-failed").arg(e.getMessage()).toString();
                    failedOnException = e;
                }
            } catch (Exception e) {
                cat.debug("Got exception", e);
                failMessage = new L10n("validation.errormsg.resolve-tps-failed").arg(e.getMessage()).toString();
                failedOnException = e;
            }
        }
        //reuse lastValidation results
        if (failMessage == null) {
            try {
                // Reuse is attempted only when nothing has failed so far, so tpMap is non-null
                // here.
                reusableValidationResult = getReusableValidationResult(dbApiCache, locator, req, tpMap);
            } catch (Exception e) {
                cat.debug("Got exception", e);
                failMessage = new L10n("validation.errormsg.reuse-result-failed").arg(e.getMessage()).toString();
                failedOnException = e;
            }
        }
        // The reused path copies the earlier result for this execution and stores its compliance
        // status. It returns null, so the end audit event carries no id.
        if (reusableValidationResult != null && failMessage == null) {//use previous validationResult
            cat.debug("Reusing result " + reusableValidationResult);
            final Long rvr = reusableValidationResult;
            deadlockSafeRunner.runDeadlockSafe("addReusedValidationResult", new DeadlockSafeBlock() {
                public Object doWork() {
                    Long validationResultId = dbReportingDao.addReusedValidationResult(item.getExecutionId(), rvr);
                    serverValidationDao.storeComplianceStatus(validationResultId, req);
                    return validationResultId;
                }
            });

            return null;
        }
        //do validation!!!
        return doValidate(dbApiCache, failMessage, failedOnException, executionId, req, locator, tpMap, rmdrSet);
    }

    /**
     * Runs the validation engine unless a failure is already known. It then stores the
     * dependencies, stores one result (success or failure) and updates the "last" flags, and
     * returns the new result id or null.
     */
    private Long doValidate(final DbReportingApiCache dbApiCache,
                            String failMessage, Throwable failedOnException,
                            final Long executionId, final ValidationRequest req,
                            ResourceLocatorImpl locator, Map<String, TechnicalPolicy> tpMap,
                            Set<RequestUriAndMetadataAndRole> rmdrSet) throws DatabaseException, ValidationException {

        boolean useSourceParsers = !req.isLifecycleValidation();//optimization (source parsers are very heavy) - disable them in case of lifecycle validations
        // The context carries the request's credentials and the same locator that recorded
        // dependencies during the reuse check.
        ValidationContext context = new ValidationContextImpl(req.getCredentials(), locator, useSourceParsers);
        ValidationCacheListener listener = new ValidationCacheListener();
        Result result = null;
        if (failMessage == null) {
            try {
                //compute sourceUri: the one from request and resolve it against Rest repository URI, thanks to this if relative sourceURI
                //are stored, they remain relative to its Rest repository
                URI restRepositoryUri = getRestRepositoryURI();
                // Through URI.resolve, a relative source URI is resolved beneath the repository
                // URI, while an absolute one is returned unchanged; normalize then removes "." and
                // ".." segments.
                String sourceUri = resolveUri(req.getSourceURI(), restRepositoryUri);
                // A null parse result, or one that already has a time, leaves the source URI as it
                // is.
                PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(sourceUri);

                //if the request URI does not have timestamp set, use the validation time of the request
                if (restUri != null && restUri.getRestUriRepresentation().getTime() == null) {
                    // Pins the source to the request's validation time, so that validation reads
                    // the resource as of that moment.
                    sourceUri = OldURLHelper.createRestURI(sourceUri, -1, req.getValidationTime(), -1);
                }
                cat.debug("Calling validation engine");
                TechnicalPolicy[] tps = tpMap.values().toArray(new TechnicalPolicy[tpMap.size()]);
                // The listener collects assertion statistics, validated assertion items and
                // per-resource exceptions while the engine runs.
                ValidationEngine.validate(sourceUri, tps, context, listener);
                AssertionStatistics stats = listener.getStatistics();
                cat.debug("Calling result evaluator");
                // If anything throws before this assignment completes, result stays null and
                // failMessage is set, which selects the failure branch when storing.
                result = ValidationEngine.evaluateResult(stats);
            } catch (Exception e) {
                // A localized exception's own message is stored as is; other exceptions are
                // wrapped in a generic message that holds their text.
                if (e instanceof LocalizedException) {
                    failMessage = ((LocalizedException) e).getLocalizedMessage();
                } else {
                    failMessage = new L10n("validation.errormsg.error-occured").arg(e.getMessage()).toString();
                }
                failedOnException = e;
                cat.debug(failMessage, e);
            }
        }

        // Every resource that the locator touched is stored, even on failure, together with the
        // policies and assertions from rmdrSet when they were resolved.
        final ResourceLocatorImpl.ResourceAndRole[] allDependencies = locator.getResourceRoles();
        final ResourceSet resourceSet = new ResourceSet();
        for (ResourceLocatorImpl.ResourceAndRole allDependency : allDependencies) {
            resourceSet.add(allDependency.getResource());
        }
        if (rmdrSet != null) {
            for (RequestUriAndMetadataAndRole item : rmdrSet) {
                resourceSet.add(item.getRequestUri(), item.getMetadata());
            }
        }
        deadlockSafeRunner.runDeadlockSafe("updateResources",
                new DbReportingDaoImpl.CleaningDSBlock<Object>(dbApiCache) {
            public Object doWork() {
                dbReportingDao.updateResources(dbApiCache, resourceSet);
                return null;
            }
        });


        // Copies into final locals so that the anonymous blocks below can read them.
        final Result fResult = result;//final variables for use in deadlockSafeRunner's DeadlockSafeBlock.
        final String fFailMessage = failMessage;
        final Throwable fFailedOnException = failedOnException;
        final Set fRmdrSet = rmdrSet;
        //if there were some exceptions for validated items then save it and include in result message
        String exceptionStackTrace = null;
        // Resource exceptions do not turn the result into a failure. They are appended as hints
        // and stack traces, one line per entry; for example, two exceptions give "m1\nm2\n".
        Map exceptionedUris = listener.getResourceExceptions();

        String errorHint;

        if (exceptionedUris != null) {
            Set exceptionedUrisKeys = exceptionedUris.keySet();
            errorHint = "";
            exceptionStackTrace = "";

            for (Object exceptionedUrisKey : exceptionedUrisKeys) {
                ResourceException myException = (ResourceException) exceptionedUris.get(exceptionedUrisKey);
                errorHint += myException.getLocalizedMessage() + "\n";
                exceptionStackTrace += ExceptionHelper.toString(myException) + "\n";
            }
            // The hint is attached only to a successful result; a failure result is built from
            // failMessage alone.
            if (fResult != null) {
                fResult.setErrorHint(errorHint);
            }
        }

        final String fExceptionStackTrace = exceptionStackTrace;

        Long validationResultId = deadlockSafeRunner.runDeadlockSafe("addValidationResult", new DbReportingDaoImpl.CleaningDSBlock<Long>(dbApiCache) {
            public Long doWork() {
                Long validationResultId;
                // A successful result stores the validated assertion items and the collected stack
                // traces. A failure result stores the failure message and the cause, but not those
                // items or traces.
                if (fResult != null) {
                    validationResultId = dbReportingDao.addNewValidationResult(dbApiCache, executionId, req, fResult,
                        null, allDependencies, fRmdrSet, listener.getValidatedAssertionItems(),
                        fExceptionStackTrace);
                } else if (fFailMessage != null) {
                    validationResultId = dbReportingDao.addNewValidationResult(dbApiCache, executionId, req,
                        new Result(fFailMessage), fFailedOnException, allDependencies, fRmdrSet, null, null);
                } else {
                    // When there is neither a result nor a failure message, nothing is stored, no
                    // compliance status is written, and the method returns null.
                    return null;
                }
                // Compliance status is stored in the same block as its result, so both are retried
                // together on a deadlock.
                serverValidationDao.storeComplianceStatus(validationResultId, req);
                return validationResultId;
            }
        });
        final Long finalId = validationResultId;
        // This runs even when validationResultId is null.
        deadlockSafeRunner.runDeadlockSafe("updateLastFlagsForResult", new DeadlockSafeBlock() {
            public Object doWork() {
                dbReportingDao.updateLastFlagsForResult(finalId);
                return null;
            }
        });
        return validationResultId;
    }

    /**
     * Loads and fully resolves each technical policy, keyed by the URI exactly as requested. A
     * duplicate URI overwrites its own entry.
     */
    private static Map<String, TechnicalPolicy> getTechnicalPolicies(String[] tpURIs,
                                                                     CredentialsList credentials)
                                                                     throws StoreException, CredentialsException, XMLException {
        TechnicalPolicyStore tpStore = TechnicalPolicyStore.getInstance();
        AssertionStore assertionStore = AssertionStore.getInstance();
        // Read from configuration on each call; an invalid configured URI makes URI.create throw
        // IllegalArgumentException.
        URI restRepositoryURI = getRestRepositoryURI();

        Map<String, TechnicalPolicy> tpMap = new HashMap<String, TechnicalPolicy>();
        for (String tpURI : tpURIs) {
            String absoluteURI = tpURI;
            // Absolute URIs are used as given. Relative ones are resolved against the repository,
            // rewritten as a REST URI with the LEAVE_TIMESTAMP option, and have their parameters
            // normalized.
            if (!URI.create(absoluteURI).isAbsolute()) {
                absoluteURI = resolveUri(absoluteURI, restRepositoryURI);
                absoluteURI = OldURLHelper.createRestURI(absoluteURI, -1, OldURLHelper.LEAVE_TIMESTAMP, 7);
                absoluteURI = URIHelper.normalizeUriParameters(absoluteURI);
            }
            TechnicalPolicy tp = tpStore.get(absoluteURI, false, credentials);
            // Resolution follows the policy's assertions and references through both stores;
            // anything it cannot resolve is returned in this list.
            List unresolved = tp.resolve(assertionStore, tpStore, credentials, true);
            // Unresolved items make the whole lookup fail. The inner exception lists them
            // separated by spaces, and the outer one names the policy URI.
            if (!unresolved.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (Object anUnresolved : unresolved) {
                    sb.append(anUnresolved).append(' ');
                }
                throw new StoreException(
                        new L10n("validation.tp.unresolved-assertions-outer").arg(absoluteURI),
                        new StoreException(
                                new L10n("validation.tp.unresolved-assertions-inner").arg(sb)
                        )
                );
            }
            tpMap.put(tpURI, tp);
        }
        return tpMap;
    }

    /**
     * Lists each policy under its request URI with the TECHNICAL_POLICY role, and each of its
     * assertion definitions and referenced policies under a path derived from metadata with the
     * UNSPECIFIED role. Equality is by URI, so an assertion shared by two policies appears once,
     * and HashSet.add keeps the entry added first.
     */
    private static Set<RequestUriAndMetadataAndRole> getRequestUriAndMetadataAndRoles(Map tpMap) {
        Set<RequestUriAndMetadataAndRole> rmdrSet = new HashSet<RequestUriAndMetadataAndRole>();
        for (Object o : tpMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String requestUri = (String) entry.getKey();
            TechnicalPolicy tp = (TechnicalPolicy) entry.getValue();
            Metadata md = tp.getMetadata();
            rmdrSet.add(new RequestUriAndMetadataAndRole(requestUri, md, ResourceRole.TECHNICAL_POLICY));
            for (PolicyAssertion pa : tp.getAllAssertions(true)) {
                md = pa.getAssertionDefinition().getMetadata();
                rmdrSet.add(new RequestUriAndMetadataAndRole(md, ResourceRole.UNSPECIFIED));
            }
            for (PolicyReference pr : tp.getAllPolicyReferences(true)) {
                md = pr.getReferencedPolicy().getMetadata();
                rmdrSet.add(new RequestUriAndMetadataAndRole(md, ResourceRole.UNSPECIFIED));
            }
        }
        return rmdrSet;
    }

    /**
     * Used as the VALIDATION_START readiness test in waitForDatabase.
     */
    private boolean isValidationExecutionSaved(final Long executionId) throws DatabaseException {
        if (cat.isDebugEnabled()) {
            cat.debug("isValidationExecutionSaved(" + executionId + ")");
        }
        return dbReportingDao.isValidationExecutionSaved(executionId);
    }

    /**
     * Used both to skip repeated preparation and as the EXPECTED_RESULT_COUNT_SET readiness test.
     */
    private boolean isExpectedResultCountSet(Long executionId) throws DatabaseException {
        if (cat.isDebugEnabled()) {
            cat.debug("isExpectedResultCountSet(" + executionId + ")");
        }
        return dbReportingDao.isExpectedResultCountSet(executionId);
    }

    /**
     * Runs the duplicate-result query inside a cleaning block bound to the item's cache and
     * unboxes the returned Boolean.
     */
    private boolean isValidationResultSaved(DbReportingApiCache dbApiCache,
            final Long executionId, final String policyReportURI, final String sourceURI,
            final String[] tpURIs) throws DatabaseException {
        if (cat.isDebugEnabled()) {
            cat.debug("isValidationResultSaved(" + executionId + "," + sourceURI + "," + Arrays.toString(tpURIs) + ")");
        }
        return deadlockSafeRunner.runDeadlockSafe("isValidationResultSaved", new DbReportingDaoImpl.CleaningDSBlock<Boolean>(dbApiCache) {
            public Boolean doWork() {
                return dbReportingDao.isValidationResultSaved(dbApiCache, executionId, policyReportURI, sourceURI, tpURIs);
            }
        }).booleanValue();
    }


    /**
     * Polls the chosen condition with growing sleeps until it holds or the timeout passes. For
     * example, with a 100 ms first wait and a factor of 2, the checks come after about 0, 100, 300
     * and 700 ms. The do-while form means at least one check is made even with a zero timeout.
     */
    private void waitForDatabase(WaitForDbReason waitReason, Long id)
            throws DatabaseException, ValidationException {

        long startTime = System.currentTimeMillis();
        long waitTime = INITIAL_WAIT_TIME;
        boolean isDone = false;
        do {

            if (cat.isDebugEnabled()) {
                cat.debug("waitForDatabase: Database check:");
            }

            switch (waitReason) {
                case VALIDATION_START:
                {
                    isDone = isValidationExecutionSaved(id);
                    break;
                }
                case EXPECTED_RESULT_COUNT_SET:
                {
                    isDone = isExpectedResultCountSet(id);
                    break;
                }
            }

            // Returning here is the only successful exit; every other path ends in the timeout
            // exception.
            if (isDone) {
                if (cat.isDebugEnabled()) {
                    cat.debug("waitForDatabase: Database is ready.");
                }
                return;
            }

            if (cat.isDebugEnabled()) {
                cat.debug("waitForDatabase: Databse is not ready yet, sleep process for " + waitTime + " ms.");
            }

            try {
                // An interrupt restores the thread's interrupt flag and leaves the loop, so it is
                // reported as the same timeout exception.
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // interrupted: stop waiting, fails as a timeout
                Thread.currentThread().interrupt();
                break;
            }

            // The compound assignment multiplies in float and then narrows back to long; for
            // example, 100 times 1.5 becomes 150.
            waitTime *= WAIT_ITERATION_COEF;

        } while((System.currentTimeMillis() - startTime) <= WAIT_TIMEOUT);

        throw new ValidationException(new L10n("validation.error.wait-timeout-occured"));

    }

    /**
     * Pairs a resource URI with its metadata and role for storage. Equality and hashCode use only
     * the URI, so sets treat two entries with the same URI as one, whatever their metadata or
     * role.
     */
    public static class RequestUriAndMetadataAndRole {
        private String requestUri;
        private Metadata metadata;
        private ResourceRole role;

        protected RequestUriAndMetadataAndRole(String requestUri, Metadata metadata, ResourceRole role) {
            this.requestUri = requestUri;//probably requestUri != metadata.getUrl() because TP resource/requestUri can contain timestamp parameter
            this.metadata = metadata;
            this.role = role;
        }

        /**
         * The URI is derived from the metadata through ResourceSet, so these entries use the
         * stored resource path rather than a requested URI.
         */
        protected RequestUriAndMetadataAndRole(Metadata metadata, ResourceRole role) {
            this(ResourceSet.getResourcePath(metadata), metadata, role);
        }

        public String getRequestUri() {
            return requestUri;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        public ResourceRole getRole() {
            return role;
        }

        /**
         * Both equals and hashCode dereference requestUri, so it must be non-null for an instance
         * to be put into a set.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof RequestUriAndMetadataAndRole))
                return false;
            RequestUriAndMetadataAndRole o = (RequestUriAndMetadataAndRole)obj;
            return requestUri.equals(o.requestUri);
        }

        public int hashCode() {
            return requestUri.hashCode();
        }
    }

    /**
     * Asks the DAO to update the execution's "last" flags if the execution is done, and fires the
     * request's callback only when the DAO reports it done. This can be called once per item, so
     * only the call that finds the execution done notifies.
     */
    private void completeValidationExecution(final JMSValidationRequest.ValidationItem item, final ValidationRequest req) throws DatabaseException, ValidationException {
        cat.debug("check complete VE " + item.getExecutionId());
        boolean done = deadlockSafeRunner.runDeadlockSafe("updateLastFlagsForExecution", new DeadlockSafeBlock<Boolean>() {
            public Boolean doWork() {
                return dbReportingDao.updateLastFlagsForExecutionIfDone(item.getExecutionId());
            }
        }).booleanValue();
        if (done) {
            ValidationCallback callback = req.getValidationCallback();
            if (callback != null) {
                ValidationApi.ValidationEntry entry = createValidationEntry(item, req);
                validationComplete(callback, entry);
            }
        }
    }

    /**
     * Callback failures are logged and swallowed, so a failing requester cannot stop the remaining
     * items or executions from being processed.
     */
    private static void validationComplete(ValidationCallback callback,
                                           ValidationApi.ValidationEntry entry) {
        try {
            callback.validationComplete(entry);
        } catch (Exception e) {
            //ignore
            cat.error(new L10n("validation.error.callback-ex"), e);
        }
    }

    /**
     * The name comes from the current thread's security context; a null name fails the callback
     * path with a ValidationException.
     */
    private static String getUserName() throws ValidationException {
        final String userName = SecurityContext.current().getName();
        if (userName == null){
            throw new ValidationException(new L10n("validation.error.unknown-user"));
        }
        return userName;
    }

    /**
     * Builds the callback payload from the request, the current user, and the item's execution id
     * and UUID.
     */
    private static ValidationApi.ValidationEntry createValidationEntry(JMSValidationRequest.ValidationItem item, ValidationRequest req) throws ValidationException {
        return new ValidationApi.ValidationEntry(req, getUserName(), item.getExecutionId(), item.getExecutionUuid());
    }

    private static URI getRestRepositoryURI() {
        return URI.create(Configuration.getRestRepositoryURI());
    }

    /**
     * Resolves against the repository URI and then normalizes; for example, a relative "a/../b"
     * becomes "b" under the repository path.
     */
    private static String resolveUri(String uri, URI restRepositoryUri) {
        return restRepositoryUri.resolve(uri).normalize().toString();
    }


}
