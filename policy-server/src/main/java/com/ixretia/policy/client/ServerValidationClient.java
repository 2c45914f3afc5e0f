/*
 * Server-side implementation of ValidationClient that runs each operation in-process through the
 * injected ValidationApi, except getValidationData, which reads through ValidationDao. Each public
 * method logs its call at debug level, delegates to a private helper or the DAO, and turns the
 * checked ValidationException into ValidationClientException. validate first builds a request with
 * createRequest, which picks between re-validating an existing policy report and validating a
 * source resource against policies. It then starts that request and returns a record whose report
 * link comes from getValidationReportViewUri. Deletion also passes the current user's name, taken
 * from SecurityContext by getUserName.
 */
package com.ixretia.policy.client;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.db.DeadlockSafeRunner;
import com.ixretia.policy.validation.ValidationApi;
import com.ixretia.policy.validation.ValidationDao;
import com.ixretia.policy.validation.ValidationRequest;
import com.ixretia.policy.validation.ValidationStatus;
import com.ixretia.policy.validation.ValidationType;
import com.ixretia.policy.validation.dbreport.DbReportingDao;

import java.util.Arrays;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.ValidationClientException;
import org.ixretia.policy.client.model.ValidationData;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;

/**
 * Command that is performed at the server side.
 *
 */
@SuppressWarnings({"JavaDoc"})
public class ServerValidationClient extends ValidationClient {

    private static final Log LOG = LogFactory.getLog(ServerValidationClient.class);
    // The validation UUID is appended straight after the trailing '=', so the finished link reads
    // service catalog URI + this path + UUID.
    private static final String VALIDATION_RESULT_URL_PATH = "reports/policy/validationResultReport?validationExecutionUuid=";

    // Spring-injected collaborators. validationApi serves start, cancel, delete and status calls,
    // and validationDao serves getValidationData.
    @Autowired
    private ValidationApi validationApi;
    @Autowired
    private DbReportingDao dbReportingDao;
    @Autowired
    private DeadlockSafeRunner deadlockSafeRunner;
    @Autowired
    private ValidationDao validationDao;

    /**
     * @see ValidationClient#validate(String, String[], org.hp.ixretia.http.CredentialsList, int)
     */
    public ValidationRecord validate(final String sourceURI, final String[] policyURIs, final CredentialsList credentials, final int priority) throws ValidationClientException, CredentialsException {
        // The debug guard skips building the message, including Arrays.toString of the policy
        // URIs, when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Method validate(" + sourceURI + "," + Arrays.toString(policyURIs) + ") invoked ...");
        }
        try {
            // doValidate both builds the request and starts it, so argument errors from
            // createRequest also surface here as ValidationException.
            ValidationApi.ValidationEntry ve = doValidate(sourceURI, policyURIs, credentials, priority);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Validation successfully done (" + ve.getId() + ")");
            }
            // The record's report link is derived from the same entry's UUID, so the id, UUID and
            // link always describe one started validation.
            return new ValidationRecord(ve.getId(), ve.getUuid(), getValidationReportViewUri(ve), ve.getStartTime());
        } catch (ValidationException e) {
            // The original ValidationException is kept as the cause.
            throw new ValidationClientException(e);
        }
    }

    public int cancelValidation(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Method cancelValidation(" + validationExecutionId + ") invoked ...");
        }
        try {
            // The int from ValidationApi.cancelValidation is returned unchanged.
            int result = doCancel(validationExecutionId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Validation cancelled (" + result + ")");
            }
            return result;
        } catch (ValidationException e) {
            throw new ValidationClientException(e);
        }
    }

    public void deleteValidations(Long[] validationExecutionIds, CredentialsList credentials) throws ValidationClientException, CredentialsException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Method deleteValidations(" + Arrays.toString(validationExecutionIds) + ") invoked ...");
        }
        try {
            // doDelete passes the current user name together with the ids.
            doDelete(validationExecutionIds);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Delete successfully done");
            }
        } catch (ValidationException e) {
            throw new ValidationClientException(e);
        }
    }

    public ValidationStatus getValidationStatus(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Method getValidationStatus(" + validationExecutionId + ") invoked ...");
        }
        try {
            ValidationStatus status = getStatus(validationExecutionId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Validation status is: " + status);
            }
            return status;
        } catch (ValidationException e) {
            throw new ValidationClientException(e);
        }

    }

    // Unlike the other operations this reads through ValidationDao, and the handler below catches
    // RuntimeException rather than ValidationException.
    public ValidationData getValidationData(long validationExecutionId, CredentialsList credentialsList) throws ValidationClientException, CredentialsException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Method getValidationData(" + validationExecutionId + ") invoked ...");
        }
        try {
            ValidationData vd = validationDao.prepareValidationData(validationExecutionId);
            // A null result is returned as is, and the null check only keeps the debug line from
            // dereferencing it.
            if (vd != null && LOG.isDebugEnabled()) {
                LOG.debug("ValidationData successfully obtained (" + vd.getId() + "," + vd.getResultCode() + "," + vd.getStatus() + "," + vd.getStartTime() + ")");
            }
            return vd;
        } catch (RuntimeException e) {
            // The message is localised with the runtime exception's message as its argument, and
            // the exception is kept as the cause.
            throw new ValidationClientException(new L10n("validation.error.exception-message").arg(e.getMessage()), e);
        }
    }

    private ValidationApi.ValidationEntry doValidate(final String sourceURI, final String[] policyURIs, final CredentialsList credentials, final int priority) throws ValidationException {

        // The request is created with this client's injected ValidationApi.
        final ValidationRequest vr = createRequest(validationApi, sourceURI, policyURIs, credentials, priority);
        return validationApi.startValidation(vr);
    }

    /**
     * Creates validation request from given validation parameters
     */
    public ValidationRequest createRequest(ValidationApi validationApi, final String sourceURI, final String[] policyURIs, final CredentialsList credentials, final int priority) throws ValidationException {
        // policyURIs must be non-null in both modes, and Validate.notNull throws
        // IllegalArgumentException, which is not converted to ValidationException.
        Validate.notNull(policyURIs, "policyURIs == null");
        ValidationRequest vr;
        // A null sourceURI means re-validating a stored policy report. Only policyURIs[0] is read
        // as the report UUID and any further entries are ignored, so {"r1"} gives a
        // VALIDATE_POLICY_REPORT request for report "r1".
        if (sourceURI == null) {
            //policy report re-validation
            if (policyURIs.length == 0) {
                throw new ValidationException(new L10n("rest.missing-parameter").arg("policy"));
            }
            String reportUuid = policyURIs[0];
            // An array such as {null} passes the length check but still fails here.
            if (reportUuid == null) {
                throw new ValidationException(new L10n("validation.error.illegal-argument-ex").arg("PolicyReport UUID = null"));
            }
            vr = validationApi.createRequest(ValidationType.VALIDATE_POLICY_REPORT);
            vr.setPolicyReportUuid(reportUuid);
        } else {
            // With a source URI at least one policy URI is needed, and the whole array becomes the
            // TP URIs, so ("src", {"p1","p2"}) validates "src" against both.
            if (policyURIs.length == 0) {
                throw new ValidationException(new L10n("validation.error.illegal-argument-ex").arg("tpURIs = " + Arrays.toString(policyURIs)));
            }
            vr = validationApi.createRequest(ValidationType.VALIDATE_RESOURCE_WITH_TPS);
            vr.setSourceURI(sourceURI);
            vr.setTpURIs(policyURIs);
        }
        // Credentials and priority are set on both request kinds after the branch.
        vr.setCredentials(credentials);
        vr.setPriority(priority);
        return vr;
    }

    private int doCancel(final long validationExecutionId) throws ValidationException {
        return validationApi.cancelValidation(validationExecutionId);
    }

    private void doDelete(final Long[] validationExecutionIds) throws ValidationException {
        final String userName = getUserName();
        validationApi.deleteValidations(userName, validationExecutionIds);
    }

    private ValidationStatus getStatus(final long validationExecutionId) throws ValidationException {
        return validationApi.getValidationStatus(validationExecutionId);
    }

    public String getValidationReportViewUri(ValidationApi.ValidationEntry validationEntry) {
        // Used by validate to build the record's report link.
        return Configuration.getServiceCatalogURI() + VALIDATION_RESULT_URL_PATH + validationEntry.getUuid();
    }

    protected String getUserName() {
        // A null principal name becomes "unknown", so deleteValidations never receives a null user
        // name.
        String userName = SecurityContext.current().getName();
        return (userName == null) ? "unknown" : userName;
    }
}
