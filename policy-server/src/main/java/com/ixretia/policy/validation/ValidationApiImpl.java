/*
 * Implements the validation API on the server: it checks the caller's PolicyValidator role,
 * normalizes each request's policy report, source and technical-policy references, records one
 * execution per request through DbReportingDao, and queues JMS messages that carry the work.
 * startValidation(List) drives the flow inside a transaction. First startValidationImpl calls
 * fixRequest and createValidationExecution for each request and groups resource validations, then
 * send posts the messages at the batch's highest priority. Cancel and delete wrap DAO calls in
 * DeadlockSafeRunner. Start and cancel fire an audit event on success and on failure once the work
 * is attempted, and DAO runtime failures surface as ValidationException.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.audit.Event;
import com.hp.ixretia.audit.EventDispatcher;
import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.audit.EventResult;
import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.repository.sdm.ValuesFactory;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.platform.rest.service.RestRevision;
import com.ixretia.policy.db.DatabaseException;
import com.ixretia.policy.db.DeadlockSafeBlock;
import com.ixretia.policy.db.DeadlockSafeRunner;
import com.ixretia.policy.util.EJBUtils;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.util.URIHelper;
import com.ixretia.policy.validation.dbreport.DbReportingApiCache;
import com.ixretia.policy.validation.dbreport.DbReportingDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsList;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.client.model.ValidationData;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;

/**
 * Implementation of validation interface.
 */
public class ValidationApiImpl implements ValidationApi {
	private static final Log cat = LogFactory.getLog(ValidationApiImpl.class);
	
	private EventFactory eventFactory;
	private DbReportingDao dbReportingDao;
	private DeadlockSafeRunner deadlockSafeRunner;
    private ValidationDao validationDao;
    private ValuesFactory valuesFactory;
    private Utils utils;
	private PlatformRestUriBuilder platformRestUriBuilder;

    public void setPlatformRestUriBuilder(PlatformRestUriBuilder platformRestUriBuilder) {
        this.platformRestUriBuilder = platformRestUriBuilder;
    }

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
	public void setDbReportingDao(DbReportingDao dbReportingDao) {
		this.dbReportingDao = dbReportingDao;
	}

	@Required
	public void setDeadlockSafeRunner(DeadlockSafeRunner deadlockSafeRunner) {
		this.deadlockSafeRunner = deadlockSafeRunner;
	}
	
	@Required
    public void setValidationDao(ValidationDao validationDao) {
        this.validationDao = validationDao;
    }

	/**
	 * Only the role is checked here; unlike checkSecurity there is no separate rejection of a null
	 * user name, and a missing role yields status 403 with the caller's name in the message.
	 */
	public ValidationRequest createRequest(ValidationType type) throws ValidationException {
		Validate.notNull(type, "type == null");
		if (!SecurityContext.current().isInRole("PolicyValidator")) {
		    throw new ValidationException(
		            new L10n("validation.error.no-permission")
		                    .arg(SecurityContext.current().getName()),
		            403);
		}
		return new ValidationRequestImpl(type);
	}
	
	public void deleteValidations(final String userName, final Long[] executionIds) throws ValidationException {
		if (cat.isDebugEnabled()) {
			cat.debug("deleteValidations(" + userName+ "," + Arrays.asList(executionIds) + ")");
		}
		
		// The DAO delete runs inside DeadlockSafeRunner under the label "deleteValidations". Any
		// RuntimeException it lets through becomes a ValidationException, and unlike
		// cancelValidation no audit event is fired.
		try {
			deadlockSafeRunner.runDeadlockSafe("deleteValidations", new DeadlockSafeBlock<Object>() {
	            @Override
	            public Object doWork() {
	                dbReportingDao.deleteValidations(executionIds);
	                return null;
	            }
	        });
		} catch (RuntimeException e) {
			throw new ValidationException(
					new L10n("validation.error.db-reporting-ex"), e);
		}
	}


	public int cancelValidation(final long executionId) throws ValidationException {
		if (cat.isDebugEnabled()) {
			cat.debug("cancelValidation(" + executionId + ")");
		}
		
		// Set only after the runner returns, so the finally block audits the cancel as failed
		// whenever any exception escaped, including one thrown by the runner itself.
		boolean succeeded = false;
		try {
			final int result = deadlockSafeRunner.runDeadlockSafe("cancelValidation", new DeadlockSafeBlock<Integer>(){
                @Override
                public Integer doWork() {
                    return dbReportingDao.cancelValidation(executionId);
                }});
			succeeded = true;
			return result;
		} catch (RuntimeException e) {
			// A DatabaseException passes its error code on to the ValidationException; any other
			// runtime failure is wrapped without a code.
			if (e instanceof DatabaseException) {
				throw new ValidationException(
						new L10n("validation.error.db-reporting-ex"), e,
						((DatabaseException) e).getErrorCode());
			} else {
				throw new ValidationException(
					new L10n("validation.error.db-reporting-ex"), e);
			}
		} finally {
			// Runs after the return value or exception is decided, so exactly one CANCEL event
			// keyed by the execution id is dispatched either way: INFO with the succeeded message,
			// or ERROR with the failed one.
			L10n msg;
			EventResult result;
			if (succeeded) {
				msg = new L10n("validation.audit.cancel-validation-succeeded");
				result = EventResult.INFO;
			} else {
				msg = new L10n("validation.audit.cancel-validation-failed");
				result = EventResult.ERROR;
			}

			Event ae = eventFactory.createEvent(
					ValidationEvent.getBaseDescriptor(),
					ValidationEvent.CANCEL,
					result,
					Long.toString(executionId),
					msg.toString());
			EventDispatcher.instance().fireEvent(ae);
		}
	}
	
	/**
     * Completes request entry data.
     */
	public void fixRequest(ValidationRequest request)
	        throws ValidationException {
	    // Rewrites the request in place, turning each reference into the URI form used for
	    // comparison with remote validation. The request must be a ValidationRequestImpl because
	    // the policy report URI is stored through a cast.
	    String uri = null;
	    String uuid = request.getPolicyReportUuid();
	    if (cat.isDebugEnabled()) {
	        cat.debug("   processing policy report (UUID: " + uuid + ")");
	    }
        // A null policy report UUID clears the report URI. Otherwise whatever getUriFromUuid
        // returns for that UUID is stored.
        if (uuid != null) {
            uri = utils.getUriFromUuid(valuesFactory.toUuid(uuid));
        }
        if (cat.isDebugEnabled()) {
            cat.debug("   -> new URI: " + uri);
        }
        ((ValidationRequestImpl) request).setPolicyReportURI(uri);
        
        // details about default validation view
        String lc = request.getLifecycleUuid();
        // Lifecycle and time are only logged at this point. The time may be replaced below when
        // the source URI carries a revision date.
        Date time = request.getValidationTime();
        if (cat.isDebugEnabled()) {
            cat.debug("   default  view: date/time " + time +
                    ", lifecycle " + lc);

        }

        // source
        uri = request.getSourceURI();
        uuid = request.getSourceUuid();
        if (cat.isDebugEnabled()) {
            cat.debug("   processing source (UUID: " + uuid + ", URI: " + uri + ")");
        }
        // A source URI takes precedence over a source UUID. The UUID is replaced from the parsed
        // URI only when both parseURI and buildOldURI return non-null; otherwise the request's own
        // UUID stays next to the unparsed URI.
        if (uri != null) {
            if (uuid != null) {
                cat.warn("Both URI and UUID specified, using URI: " + uri + ", " + uuid);
            }
            PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(uri);
            if (restUri != null) {
                String n = restUri.buildOldURI();
                if (n != null) {
                    uri = n;
                    uuid = restUri.getUuid().toString();

                    RestRevision revision = restUri.getRevision();
                    // A revision date inside the URI overrides any validation time already on the
                    // request, and that time later decides which group startValidationImpl puts
                    // the request in.
                    if (revision.isSetDatetime()) {
                        time = revision.dateTime;
                        request.setValidationTime(time);
                    }

                    if (cat.isDebugEnabled()) {
                        cat.debug("   modified view: date/time " + time + ", lifecycle " + lc);
                    }

                    PlatformRestUriRepresentation uriRepresentation = restUri.getRestUriRepresentation();
                    // Picks the parts argument for createRestURI: 0 for an old-style REST URI in
                    // mode 0, 47 for every other parsed form. The timestamp is cleared in both
                    // cases.
                    int parts = (uriRepresentation.getUriType() == PlatformRestUriRepresentation.UriType.REST_OLD && restUri.getMode().getMode() == 0) ?
                            0 : 47;

                    // correct URI to allow proper comparison ...
                    uri = OldURLHelper.createRestURI(
                            uri,
                            -1,
                            OldURLHelper.CLEAR_TIMESTAMP,
                            parts);
                }
            }
            // ... with remote validation:
            uri = URIHelper.normalizeUriParameters(uri);
        } else {
            // With no source URI, a given UUID is resolved to a URI; with neither set, both stay
            // null.
            if (uuid != null) {
                uri = utils.getUriFromUuid(valuesFactory.toUuid(uuid));
            }
        }
        if (cat.isDebugEnabled()) {
            cat.debug("   -> new URI: " + uri);
        }
        request.setSourceUuid(uuid);
        request.setSourceURI(uri);

        // technical policies
        String[] uris = request.getTpURIs();
        String[] uuids = request.getTpUuids();
        // Technical policies follow the same precedence. When URIs are given, any supplied UUIDs
        // are discarded and a fresh UUID array of equal length is built, each slot staying null
        // unless that URI parses.
        if (uris != null) {
            if (uuids != null) {
                cat.warn("Both URIs and UUIDs specified as technical policies");
            }
            uuids = new String[uris.length];
            for (int i = 0; i < uris.length; i++) {
                uri = uris[i];
                uuid = null;
                if (cat.isDebugEnabled()) {
                    cat.debug("   processing technical policy (URI: " + uri + ")");
                }
                PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(uri);
                if (restUri != null) {
                    String n = restUri.buildOldURI();
                    if (n != null) {
                        uri = n;
                        uuid = restUri.getUuid().toString();

                        // correct URI to allow proper comparison ...
                        uri = OldURLHelper.createRestURI(
                                uri,
                                -1,
                                OldURLHelper.CLEAR_TIMESTAMP,
                                47);
                    }
                }
                // ... with remote validation:
                uri = URIHelper.normalizeUriParameters(uri);
                if (cat.isDebugEnabled()) {
                    cat.debug("   -> new URI: " + uri);
                }
                // Writing back at the same index keeps the URI and UUID arrays aligned position by
                // position.
                uris[i] = uri;
                uuids[i] = uuid;
            }
        } else if (uuids != null) { // resolve UUIDs
            uris = new String[uuids.length];
            for (int i = 0; i < uris.length; i++) {
                uuid = uuids[i];
                if (cat.isDebugEnabled()) {
                    cat.debug("   processing technical policy (UUID: " + uuid + ")");
                }
                // Uses the two-argument lookup with false. A UUID that cannot be resolved is
                // logged and kept as its own URI, so an unknown UUID u yields uris[i] equal to u
                // and the request still proceeds.
                uri = utils.getUriFromUuid(valuesFactory.toUuid(uuid), false);
                if (uri == null) {
                    cat.error("Technical policy with UUID=" + uuid + " wasn't found");
                    uri = uuid;
                }
                if (cat.isDebugEnabled()) {
                    cat.debug("   -> new URI: " + uri);
                }
                uris[i] = uri;
            }
        }
        // If neither array was given, both setters receive null.
        request.setTpURIs(uris);
	    request.setTpUuids(uuids);
	}

    /**
     * @see com.ixretia.policy.validation.ValidationApi#startValidation(ValidationRequest)
     */
	public ValidationEntry startValidation(ValidationRequest request)
            throws ValidationException {
	    // Delegates to the list version with a one-element list and returns its single entry;
	    // startValidationImpl adds one entry per request, so that list is not empty on success.
	    List<ValidationRequest> requests = new LinkedList<ValidationRequest>();
	    requests.add(request);
	    return startValidation(requests).get(0);
	}
	
	/**
	 * Callers must pass a non-empty list. Starting from Integer.MIN_VALUE, priorities 3, 7 and 5
	 * give 7, and that one value is used for every message of the batch.
	 */
	private static int getMaxPriority(List<ValidationRequest> items) {
	    assert !items.isEmpty();
	    
        int priority = Integer.MIN_VALUE;
        for (ValidationRequest item : items) {
            priority = Math.max(priority, item.getPriority());
        }
        return priority;
	}
	
	private static void send(List<JMSValidationRequest> jmsRequests, int priority) {
        try {
            // The queue name is derived from the priority, so one batch goes to one queue. Any
            // exception from sending, checked or not, is rethrown as the unchecked
            // DatabaseException, which startValidation converts into a ValidationException.
            EJBUtils.jmsSendMessages(
            		EJBUtils.getQueueName(priority),
                    priority, jmsRequests);
        } catch (Exception e) {
            throw new DatabaseException(
                    new L10n("validation.error.start_validation_failed")
                            .arg(e.getMessage()), e);
        }
	}
	
	private void startValidationImpl(
	        List<ValidationRequest> requests, int priority,
	        List<JMSValidationRequest> jmsRequests,
	        List<ValidationApi.ValidationEntry> entries) throws ValidationException, DatabaseException {
        // Taken once, so every request in the batch without its own validation time gets the
        // identical Date, which lets addToGroupMultimap put those requests in the same group.
        Date currentDate = new Date();
        String userName = Utils.getUserNameForValidation();

        // One cache instance is shared by all createValidationExecution calls of this batch.
        DbReportingApiCache dbApiCache = new DbReportingApiCache();

	    Map<String, List<List<JMSValidationRequest.ValidationItem>>>
	            groupMultimap = new HashMap<String, List<List<JMSValidationRequest.ValidationItem>>>();
	
	    for (ValidationRequest request : requests) {
	        if (cat.isDebugEnabled()) {
	            cat.debug("startValidation(" + request.getType() + "," + 
	                    request.getPolicyReportUuid() + "," + request.getSourceURI()
	                    + "," + Arrays.toString(request.getTpURIs()) + ")");
	        }

	        // validate request
	        fixRequest(request);

	        // Applied after fixRequest, because fixRequest may already have taken a time from the
	        // source URI revision. Grouping below relies on this time being non-null.
	        if (request.getValidationTime() == null) {
	            request.setValidationTime(currentDate);
	        }

	        // The execution record is created before any message is built. Its id and UUID go into
	        // the returned entry, and entries keep the order of the requests.
	        JMSValidationRequest.ValidationItem item = createValidationExecution(request, dbApiCache, null);
	        
	        entries.add(new ValidationEntry(request, userName, item.getExecutionId(), item.getExecutionUuid()));
	        
	        // Resource validations are collected for grouping and sent later. Each policy report
	        // validation becomes its own PREPARE_POLICY_REPORT message immediately.
	        switch (request.getType()) {
	        case VALIDATE_RESOURCE_WITH_TPS:
	            addToGroupMultimap(item, groupMultimap);
	            break;
	        case VALIDATE_POLICY_REPORT:
	            jmsRequests.add(createJmsRequest(
	            		JMSValidationRequest.MessageType.PREPARE_POLICY_REPORT,
	                    priority, item));
	            break;
	        default:
                assert false;
	        }
	    }

	    // Each group becomes one VALIDATE message carrying all its items. The map is a HashMap, so
	    // message order across different source URIs is not defined; within one URI, groups keep
	    // the order in which they were first created.
	    for (List<List<JMSValidationRequest.ValidationItem>> groupList : groupMultimap.values()) {
	        for (List<JMSValidationRequest.ValidationItem> group : groupList) {
	            jmsRequests.add(new JMSValidationRequest(
	                    JMSValidationRequest.MessageType.VALIDATE, priority, group));
	        }
	    }
	}
	
	private static JMSValidationRequest createJmsRequest(
	        JMSValidationRequest.MessageType messageType, int priority,
	        JMSValidationRequest.ValidationItem item) {
	    // Wraps the single item in a one-element list, the form JMSValidationRequest takes for its
	    // items.
	    List<JMSValidationRequest.ValidationItem> items =
                        new ArrayList<JMSValidationRequest.ValidationItem>(1);
        items.add(item);
        return new JMSValidationRequest(messageType, priority, items);
	}

	/**
	 * Groups results by:
     *    - source URI (-> {@link Map})
     *    - validation time and credentials (-> {@link List})
	 */
	private static void addToGroupMultimap(
            JMSValidationRequest.ValidationItem item,
            Map<String,List<List<JMSValidationRequest.ValidationItem>>> groupMap) {
        ValidationRequest request = item.getRequest();
        List<List<JMSValidationRequest.ValidationItem>>
                groupList = groupMap.get(request.getSourceURI());
        // A null source URI is a valid HashMap key, so requests without a source URI share one
        // bucket.
        if (groupList == null) {
            groupList = new ArrayList<List<JMSValidationRequest.ValidationItem>>();
            groupMap.put(request.getSourceURI(), groupList);
        }
        
        List<JMSValidationRequest.ValidationItem> targetGroup = null;
        // Compares only with the first item of each group, since all items in a group share time
        // and credentials. Example: three items with the same source URI, times T1, T1 and T2, and
        // no credentials give the groups [1, 2] and [3].
        for (List<JMSValidationRequest.ValidationItem> group : groupList) {
            ValidationRequest firstRequest = group.get(0).getRequest();
            if (firstRequest.getValidationTime().equals(request.getValidationTime()) && 
                    withEqualCredentials(firstRequest, request)) {
                targetGroup = group;
                break;
            }
        }
        if (targetGroup == null) {
            targetGroup = new ArrayList<JMSValidationRequest.ValidationItem>();
            groupList.add(targetGroup);
        }
        targetGroup.add(item);
    }
	
	private static boolean withEqualCredentials(
	        ValidationRequest request1, ValidationRequest request2) {
	    CredentialsList list1 = request1.getCredentials();
	    CredentialsList list2 = request2.getCredentials();
	    // Matches when both are the same reference, both null included, or when both are non-null
	    // and empty. Two distinct non-empty lists never match, even with equal contents, so each
	    // request of that kind starts a new group.
	    return (list1 == list2) ||
	            ((list1 != null && list2 != null) &&
	            list1.isEmpty() && list2.isEmpty());
	}
	
	private JMSValidationRequest.ValidationItem createValidationExecution(
	        ValidationRequest request, DbReportingApiCache dbApiCache, Long expectedResultCount)
		    throws DatabaseException {
        // The DAO returns an Object array whose first slot is the execution id as a Long and whose
        // second is the execution UUID as a String. startValidationImpl always passes null as
        // expectedResultCount.
        Object[] info = dbReportingDao.startValidation(dbApiCache, request, expectedResultCount);
        return new JMSValidationRequest.ValidationItem(request,
                (Long) info[0], (String) info[1]);
	}
	
    /**
     * ValidationException is listed for rollback. Wrapping every runtime failure into it,
     * including a failed send, lets the execution records inserted by startValidationImpl be
     * undone with the transaction.
     */
    @Transactional(rollbackFor={ValidationException.class})
    public List<ValidationEntry> startValidation(List<ValidationRequest> requests)
            throws ValidationException {
        
        // Security failures and empty input are handled before the try block, so neither produces
        // an audit event.
        checkSecurity("PolicyValidator");

    	if (requests.isEmpty()) { // nothing to do
    		return Collections.<ValidationEntry> emptyList();
    	}

    	int priority = getMaxPriority(requests);
        
        boolean succeeded = false;
        List<ValidationEntry> entries = new ArrayList<ValidationEntry>();
        List<JMSValidationRequest> jmsRequests = new ArrayList<JMSValidationRequest>();
        try {
            startValidationImpl(requests, priority, jmsRequests, entries);
            send(jmsRequests, priority);
            succeeded = true;
            return entries;
        } catch (RuntimeException e) {
            throw new ValidationException(
                    new L10n("validation.error.start_validation_failed")
                            .arg(e.getMessage()), e);
        } finally {
            // Builds the audit detail from every request, whether the batch succeeded or not. Each
            // request contributes its policy report UUID, else its source URI, else its source
            // UUID, followed by a space, and the trailing space is dropped; a report u1 and a
            // source URI s give "u1 s". Values may already be normalized by fixRequest.
            StringBuilder sb = new StringBuilder();
            for (ValidationRequest request : requests) {
                if (request.getPolicyReportUuid() != null) {
                     sb.append(request.getPolicyReportUuid());
                } else if (request.getSourceURI() != null) {
                    sb.append(request.getSourceURI());
                } else if (request.getSourceUuid() != null) {
                    sb.append(request.getSourceUuid());
                }
                sb.append(' ');
            }
            if (sb.length() > 0) sb.setLength(sb.length() - 1);

            L10n msg;
            EventResult result;
            if (succeeded) {
                msg = new L10n(
                        "validation.audit.start-validation-succeeded");
                result = EventResult.INFO;
            } else {
                msg = new L10n(
                        "validation.audit.start-validation-failed");
                result = EventResult.ERROR;
            }

            // One START event covers the whole batch rather than one event per request.
            Event ae = eventFactory.createEvent(
                    ValidationEvent.getBaseDescriptor(), ValidationEvent.START,
                    result,
                    sb.toString(),
                    msg.toString());
            EventDispatcher.instance().fireEvent(ae);
        }
    }

	public ValidationStatus getValidationStatus(long executionId)
			throws ValidationException {
		cat.debug("getValidationStatus()");
		try {
			// The DAO's integer code is mapped by ValidationStatus.getInstance inside the try, so
			// a runtime failure from either call becomes a ValidationException.
			int status = dbReportingDao.getValidationStatus(executionId);
			return ValidationStatus.getInstance(status);
		} catch (RuntimeException e) {
			throw new ValidationException(
					new L10n("validation.error.db-reporting-ex"), e);
		}
	}

    public ValidationData getValidationData(String executionUuid) throws ValidationException {
        try {
            // A null result means no execution matched the UUID. It is returned as null rather
            // than raised as an exception.
            ValidationData vd = validationDao.prepareValidationData(executionUuid);
            if (cat.isDebugEnabled()) {
                if (vd != null) {
                    cat.debug("ValidationData successfully obtained (" +
                            vd.getId() + "," + vd.getResultCode() + "," +
                            vd.getStatus() + "," + vd.getStartTime() + ")");
                } else {
                    cat.debug("ValidationData " + executionUuid + " not found");
                }
            }
            return vd;
        } catch (RuntimeException e) {
            throw new ValidationException(
                    new L10n("validation.error.exception-message")
                        .arg(e.getMessage()), e);
        }
    }

	/**
	 * An anonymous caller, meaning one with a null name, is rejected before the role check. Both
	 * cases carry status 403 and differ only in the message.
	 */
	private void checkSecurity(String requiredRole) throws ValidationException {
		String user = SecurityContext.current().getName();
		if (user == null) {
			throw new ValidationException(
				new L10n("validation.error.unknown-user"),
				403);
		}
		if (!SecurityContext.current().isInRole(requiredRole)) {
			throw new ValidationException(
					new L10n("validation.error.no-permission").arg(user),
					403);
		}
	}
}
