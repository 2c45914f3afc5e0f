/*
 * Starts compliance validation for a governed artifact and keeps the stored compliance records in
 * step with it. calculateComplianceStatus checks the caller's role and then runs under the
 * injected security context; a sub-artifact is redirected to its governance-tree root, and one
 * validation request is built for each lifecycle validation of the root and its sub-artifacts. In
 * one transaction the per-policy status rows are reconciled with the requested artifact-policy
 * pairs and the per-artifact summaries are recomputed. After that, the requests go to
 * ValidationApi.startValidation. The public record helpers and the setter-injected collaborators
 * serve this flow.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.lang.Pair;
import com.hp.ixretia.platform.lifecycle.validation.ArtifactLifecycleInfo;
import com.hp.ixretia.platform.lifecycle.validation.GovernanceTreeInfo;
import com.hp.ixretia.platform.lifecycle.validation.Validation;
import com.hp.ixretia.platform.lifecycle.validation.ValidationPmApi;
import com.hp.ixretia.platform.lifecycle.validation.ValidationRequestCallback;
import com.hp.ixretia.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.ixretia.policy.localization.PersistenceL10n;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.db.ComplianceStatusDao;
import com.ixretia.policy.db.DatabaseException;
import com.ixretia.policy.validation.ValidationApi.ValidationEntry;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;

/**
 * Implementation of Compliance Validation API.
 */
public class ComplianceValidationApiImpl implements ComplianceValidationApi {
    private static final Log cat = LogFactory.getLog(ComplianceValidationApiImpl.class);
    private ComplianceStatusDao complianceStatusDao;
    private TransactionTemplate transactionTemplate;

    /**
     * Identity the calculation runs as, through SecurityContext.doAs; the role check uses the
     * caller's context instead.
     */
    private SecurityContext securityContext;
    private ValidationApi validationApi;
    private ValidationPmApi validationPmApi;
    /**
     * Lifecycle validation API, used only to find the runtime data id for an artifact and policy.
     */
    private com.hp.ixretia.platform.lifecycle.validation.ValidationApi lfcValidationApi;

    @Required
    public void setLfcValidationApi(com.hp.ixretia.platform.lifecycle.validation.ValidationApi lfcValidationApi) {
        this.lfcValidationApi = lfcValidationApi;
    }

    /**
     * Source of the lifecycle info and of the validations that each compliance calculation turns
     * into requests.
     */
    public void setValidationPmApi(ValidationPmApi validationPmApi) {
        this.validationPmApi = validationPmApi;
    }

    @Required
    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    @Required
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }


    @Required
    public void setComplianceStatusDao(ComplianceStatusDao complianceStatusDao) {
        this.complianceStatusDao = complianceStatusDao;
    }


    @Required
    public void setValidationApi(ValidationApi validationApi) {
        this.validationApi = validationApi;
    }

    /**
     * Returns the entries from starting validation, plus one entry for each request that could not
     * be prepared; an ungoverned artifact yields an empty list.
     */
    @Override
    public List<ValidationEntry> calculateComplianceStatus(final String artifactUuid) throws ValidationException {
        // Checked against the calling thread's identity before switching to the injected context,
        // so the role requirement applies to the caller.
        checkSecurity("PolicyValidator");

        cat.debug("Starting artifact list validation");

        List<ValidationEntry> entries;
        try {
            entries = (List<ValidationEntry>) SecurityContext.doAs(securityContext, new Callable<List<ValidationEntry>>() {
                public List<ValidationEntry> call() throws Exception {
                    return calculateComplianceStatusImpl(artifactUuid);
                }
            });
        }
        catch (ValidationException ve) {
            // Validation and runtime exceptions from the calculation pass through unchanged.
            throw ve;
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception e) {
            // Any other checked exception is wrapped in a localized ValidationException that
            // carries its message.
            L10n msg = new L10n("validation.error.calculate-compliance-status-failed",
                    new Object[] {e.getMessage()});
            throw new ValidationException(msg, e);
        }

        cat.debug("-> validation successfully started");

        return entries;
    }

    /**
     * Wraps the root uuid and the sub-artifact list in a GovernanceTreeInfo so the private variant
     * can attach details to each non-warning request; isRootArtifact compares by equals on the
     * root, so a null root throws only when that method is called.
     */
    @Override
    public void fillComplianceRecalcDetails(List<ValidationRequest> requests,
            final String rootArtifactUuid, final List<String> subArtifactUuids) {
        fillComplianceRecalcDetails(requests, new GovernanceTreeInfo() {

            @Override
            public String getRootArtifactUuid() {
                return rootArtifactUuid;
            }

            @Override
            public List<String> getSubArtifactUuids() {
                return subArtifactUuids;
            }

            @Override
            public boolean isRootArtifact(String artifactUuid) {
                return rootArtifactUuid.equals(artifactUuid);
            }
        });
    }

    /**
     * Null or empty input does nothing; otherwise the per-policy rows are deleted before the
     * per-artifact summary rows, joining any running transaction.
     */
    @Override
    @Transactional(readOnly = false, propagation= Propagation.REQUIRED)
    public void removeComplianceRecordsOfArtifacts(
            Collection<String> artifactUuids) {
        if (artifactUuids != null && !artifactUuids.isEmpty()) {
            complianceStatusDao.deleteComplianceStatusByPolicyCurrents(artifactUuids);
            complianceStatusDao.deleteComplianceStatusCurrents(artifactUuids);
        }
    }

    /**
     * Makes sure every non-warning request has a NOT_VALIDATED per-policy row for each of its
     * policies and a summary row for its artifact, creating only what is missing.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void prepareComplianceRecordsForRequests(
            List<ValidationRequest> requests) {
        if (requests != null && !requests.isEmpty()) {
            // The first pass gathers distinct artifact uuids so that existing rows can be loaded
            // with one query of each kind; warning-only requests never get records.
            Set<String> artifactUuids = new HashSet<String>();

            for (ValidationRequest request : requests) {
                if (request.isWarningOnly()) {
                    continue;
                }
                artifactUuids.add(request.getSourceUuid());
            }

            if (artifactUuids.isEmpty()) {
                return;
            }

            // Presence is tested with contains, so it depends on the equals of the mapping
            // classes.
            List<ComplianceStatusByPolicyCurrent> existingCSBPCs =
                    complianceStatusDao.getComplianceStatusByPolicyCurrents(
                            new ArrayList<String>(artifactUuids));
            List<ComplianceStatusCurrent> existingCSCs =
                    complianceStatusDao.getCompStatuses(new ArrayList<String>(artifactUuids));

            for (ValidationRequest request : requests) {

                if (request.isWarningOnly()) {
                    continue;
                }

                String artifactUuid = request.getSourceUuid();

                if (artifactUuid != null) {

                    for (String policyUuid : request.getTpUuids()) {
                        ComplianceStatusByPolicyCurrent csbpc =
                                new ComplianceStatusByPolicyCurrent(
                                        artifactUuid, policyUuid,
                                        ComplianceStatusByPolicyCurrent.RESULT_NOT_VALIDATED);
                        if (!existingCSBPCs.contains(csbpc)) {
                            complianceStatusDao.createNewValidationStatus(csbpc);
                            // Adding the new row keeps a pair that repeats in a later request from
                            // being created twice.
                            existingCSBPCs.add(csbpc);
                        }
                    }

                    // remove succeeds only for the first request of an artifact, so its summary
                    // row is checked once. For example, with two requests for A, the first saves
                    // A's summary if it is missing and the second skips.
                    if (artifactUuids.remove(artifactUuid)) {
                        ComplianceStatusCurrent csc =
                                new ComplianceStatusCurrent(artifactUuid);
                        if (!existingCSCs.contains(csc)) {
                            complianceStatusDao.saveOrUpdateComplianceStatusCurrent(csc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and starts the requests for the tree of artifactUuid; errors collects entries for
     * requests that failed preparation and is returned together with the started entries.
     */
    private List<ValidationEntry> calculateComplianceStatusImpl(String artifactUuid)
            throws ValidationException {
        List<ValidationEntry> errors = new ArrayList<ValidationEntry>();
        // One timestamp shared by every request and written as the last time of every summary
        // recomputed below.
        final Date validationTime = new Date();

        int priority = ValidationRequest.PRIORITY_NORMAL;

        ArtifactLifecycleInfo lifecycleInfo = validationPmApi
                .getArtifactLifecycleInfo(artifactUuid);
        // Ungoverned artifacts get no requests and no record changes.
        if (!lifecycleInfo.isGoverned()) {
            return Collections.emptyList();
        }
        GovernanceTreeInfo governanceTreeInfo = lifecycleInfo.getGovernanceTreeInfo();

        List<ValidationRequest> requests = new LinkedList<ValidationRequest>();

        if (lifecycleInfo.isRootArtifact()) {

            // The root's validations are added before those of its sub-artifacts; a request that
            // fails preparation goes to errors rather than to requests.
            createLcRequestsForValidation(
                    Collections.singletonList(lifecycleInfo.getArtifactUuid()),
                    validationTime, errors, priority, requests);
            createLcRequestsForValidation(governanceTreeInfo.getSubArtifactUuids(),
                    validationTime, errors, priority, requests);
            fillComplianceRecalcDetails(requests, governanceTreeInfo);

            // When nothing could be requested, the root's compliance records are removed and only
            // the preparation errors are returned.
            if (requests.isEmpty()) {
                removeComplianceRecordsOfArtifacts(Collections.singletonList(governanceTreeInfo.getRootArtifactUuid()));
                return errors;
            }

            // Every (artifact, policy) pair being requested; inside the transaction it shrinks to
            // the pairs that have no stored row yet.
            Set<Pair<String, String>> validationPairs = new HashSet<Pair<String, String>>();
            // One freshly built summary for each artifact that is validated or affected,
            // recomputed and saved in the transaction; validatedUuids keeps the same keys, in
            // registration order, for the row query.
            Map<String, ComplianceStatusCurrent> cscMap =
                    new HashMap<String, ComplianceStatusCurrent>();

            final List<String> validatedUuids = new ArrayList<String>();
            final Map<String, List<String>> complianceImpact =
                    new HashMap<String, List<String>>();

            // For root R with sub-artifact A, the request for A registers A and also R, since A's
            // impact list is [R]; the root's own request has an empty impact list.
            for (ValidationRequest lcRequest : requests) {

                if (lcRequest.isWarningOnly()) {
                    continue;
                }

                String sourceUuid = lcRequest.getSourceUuid();

                registerForCSUpdate(sourceUuid, cscMap, validatedUuids);

                for (String policyUuid : lcRequest.getTpUuids()) {
                    validationPairs.add(new Pair<String, String>(
                            sourceUuid, policyUuid));
                }
                // Only the first request for a source supplies the impact list; the factory
                // derives it from the uuid alone, so later requests for the same source would give
                // the same list.
                if (!complianceImpact.containsKey(sourceUuid)) {
                    List<String> impactedArtifacts =
                            ((ValidationRequestImpl)lcRequest).
                                    getComplianceRecalcDetails().
                                    getArtifactsHavingImpactOn();
                    complianceImpact.put(sourceUuid, impactedArtifacts);
                    for (String impactedArtifact : impactedArtifacts) {
                        registerForCSUpdate(impactedArtifact, cscMap, validatedUuids);
                    }
                }
            }

            // Empty only when every request is warning-only, in which case no records are touched.
            if (!validatedUuids.isEmpty()) {

                List<ValidationEntry> entriesResult = (List<ValidationEntry>) transactionTemplate
                        .execute(new TransactionCallback() {

                            public Object doInTransaction(
                                    TransactionStatus transactionStatus) {
                                Set<ComplianceStatusByPolicyCurrent> csbpcSetToDelete =
                                        new HashSet<ComplianceStatusByPolicyCurrent>();

                                // Existing rows for every registered artifact, impacted roots
                                // included.
                                List<ComplianceStatusByPolicyCurrent> csbpcOldValues =
                                        complianceStatusDao.getComplianceStatusByPolicyCurrents(validatedUuids);
                                for (ComplianceStatusByPolicyCurrent csbpcOldValue : csbpcOldValues) {
                                    String sourceUuid = csbpcOldValue.getArtifactUuid();
                                    if (sourceUuid == null || csbpcOldValue.getPolicyUuid() == null) {
                                        continue;
                                    }

                                    Pair<String, String> newValidationPair =
                                            new Pair<String, String>(sourceUuid,
                                                    csbpcOldValue.getPolicyUuid());
                                    // A pair that is still requested keeps its row. A stored
                                    // result other than NOT_VALIDATED counts toward the artifact's
                                    // summary and toward each artifact it impacts, and the pair is
                                    // dropped so no second row is created. For example, A with a
                                    // stored result for policy P raises the summaries of both A
                                    // and R. complianceImpact has an entry for every source in
                                    // validationPairs, so the lookup is not null.
                                    if (validationPairs.contains(newValidationPair)) {
                                        if (
                                                csbpcOldValue.getResultCode() !=
                                                        ComplianceStatusByPolicyCurrent.RESULT_NOT_VALIDATED) {

                                            increaseStatusOfCSC(sourceUuid, csbpcOldValue,
                                                    cscMap);

                                            for (String uuid : complianceImpact.get(
                                                    sourceUuid)) {
                                                increaseStatusOfCSC(uuid, csbpcOldValue,
                                                        cscMap
                                                );
                                            }
                                        }
                                        validationPairs.remove(newValidationPair);
                                    } else {
                                        // Rows of registered artifacts whose pair is no longer
                                        // requested are collected during the scan and deleted
                                        // afterwards; this includes rows of an impacted artifact
                                        // that has no request of its own.
                                        csbpcSetToDelete.add(csbpcOldValue);
                                    }
                                }
                                for (ComplianceStatusByPolicyCurrent obsolete :
                                        csbpcSetToDelete) {
                                    complianceStatusDao.deleteOldStatusCurrent(obsolete);
                                }
                                // Pairs left over have no stored row, so each gets a NOT_VALIDATED
                                // row.
                                for (Pair<String, String> currentPair : validationPairs) {
                                    complianceStatusDao.createNewValidationStatus(
                                            new ComplianceStatusByPolicyCurrent(
                                                    currentPair.getFirst(),
                                                    currentPair.getSecond(),
                                                    ComplianceStatusByPolicyCurrent.RESULT_NOT_VALIDATED));
                                }
                                for (Entry<String, ComplianceStatusCurrent> entry : cscMap.entrySet()) {
                                    String uuid = entry.getKey();
                                    ComplianceStatusCurrent csc = entry.getValue();
                                    if (csc == null) {
                                        throw new DatabaseException(new L10n(
                                                "validation.error.status-not-found")
                                                        .arg(uuid));
                                    }
                                    // Each summary is stamped with the shared time, recomputed
                                    // from the results counted above and then saved.
                                    csc.setLastTime(validationTime.getTime());
                                    csc.recomputeComplianceStatusCurrent();
                                    complianceStatusDao.saveOrUpdateComplianceStatusCurrent(csc);
                                }
                                return null;
                            }
                        });
            }

            // Validation starts only after the record transaction has run; the returned list must
            // accept addAll, because the preparation errors are appended to it.
            List<ValidationEntry> entries = validationApi.startValidation(requests);
            entries.addAll(errors);
            return entries;
        } else {
            // A sub-artifact is handled by recalculating from its root, so its whole tree is
            // requested.
            return calculateComplianceStatusImpl(governanceTreeInfo.getRootArtifactUuid());
        }
    }

    /**
     * First registration wins: an artifact is added to both cscMap and validatedUuids only once,
     * which keeps the query list free of duplicates.
     */
    private static void registerForCSUpdate(@NotNull String artifactUuid,
            @NotNull Map<String, ComplianceStatusCurrent> cscMap,
            @NotNull List<String> validatedUuids) {
        if (!cscMap.containsKey(artifactUuid)) {
            cscMap.put(artifactUuid, new ComplianceStatusCurrent(artifactUuid));
            validatedUuids.add(artifactUuid);
        }
    }

    /**
     * Uses the calling thread's context; an unknown user or a missing role gives a
     * ValidationException with code 403.
     */
    private void checkSecurity(String requiredRole) throws ValidationException {
        String user = SecurityContext.current().getName();
        if (user == null) {
            throw new ValidationException(new L10n("validation.error.unknown-user"),
                    403);
        }

        if (!(SecurityContext.current().isInRole(requiredRole))) {
            throw new ValidationException(new L10n("validation.error.no-permission").arg(user),
                    403);
        }
    }

    /**
     * Turns each lifecycle validation of the given artifacts into a single-policy request appended
     * to resultList. A validation that is not required becomes warning-only, and one that
     * fixRequest rejects is logged, recorded in errors and left out. The cast requires
     * validationApi to be a ValidationApiImpl.
     */
    private void createLcRequestsForValidation(List<String> artifactUuids,
            Date validationTime, 
            List<ValidationEntry> errors,
            int priority,
            List<ValidationRequest> resultList)
                    throws ValidationException {
        List<Validation> lcValidations = validationPmApi.getValidations(artifactUuids);
        String userName = Utils.getUserNameForValidation();

        for (Validation validation : lcValidations) {
            ValidationRequestImpl req = new ValidationRequestImpl(ValidationType.VALIDATE_RESOURCE_WITH_TPS);

            String aUuid = validation.getArtifactUuid().toString();
            String lcUuid = validation.getRootUuid().toString();
            String tpUuid = validation.getTechnicalPolicyUuid().toString();
            if (cat.isDebugEnabled()) {
                cat.debug("      Artifact " + aUuid + ", root "
                        + lcUuid + ", policy " + tpUuid);
            }

            req.setSourceUuid(aUuid);
            req.setTpUuids(new String[] { tpUuid });
            req.setValidationTime(validationTime);
            req.setLifecycleUuid(lcUuid);
            req.setRecalculateStatus(true);
            req.setPriority(priority);
            req.setWarningOnly(!validation.isRequired());
            req.setCallback(new ValidationRequestCallback());
            // May be null when the artifact has no runtime data for this policy.
            req.setValidationRuntimeDataId(getValidationRuntimeDataId(aUuid, tpUuid));

            try {
                ((ValidationApiImpl)validationApi).fixRequest(req);
            } catch (ValidationException e) {
                cat.error(new PersistenceL10n(
                        "ComplianceValidationApiImpl.failedToFixReqestForCompliance").getString(), e);
                errors.add(new ValidationEntry(req, userName, e));
                continue;
            }
            resultList.add(req);
        }
    }

    /**
     * Scans the artifact's runtime data for the first entry whose policy uuid string equals
     * policyUuid; with no match it logs a warning and returns null. One lookup is made for each
     * request.
     */
    private Long getValidationRuntimeDataId(String artifactUuid, String policyUuid) {
        List<ValidationRuntimeData> vrdList = lfcValidationApi.findValidationsForArtifact(
                PropertiesUtil.toUuid(artifactUuid));

        for (ValidationRuntimeData vrd : vrdList) {
            if (vrd.getTechnicalPolicyUuid() != null &&
                    policyUuid.equals(vrd.getTechnicalPolicyUuid().toString())) {
                return vrd.getId();
            }
        }
        cat.warn(new PersistenceL10n("ComplianceValidationApiImpl.vrdNotFound",
                new Object[] {artifactUuid, policyUuid})
        .getString());

        return null;
    }

    /**
     * The uuid must already be registered in cscMap, or get returns null and the call throws;
     * sources and their impacted artifacts are all registered before the transaction.
     */
    private void increaseStatusOfCSC(String sourceUuid,
            ComplianceStatusByPolicyCurrent csbpc,
            Map<String, ComplianceStatusCurrent> cscMap) {
        ComplianceStatusCurrent csc = cscMap.get(sourceUuid);
        csc.increaseStatus(csbpc.getResultCode(), true);
    }

    /**
     * Warning-only requests get no details, which is why later code reads details only from
     * non-warning requests; each request must be a ValidationRequestImpl.
     */
    private void fillComplianceRecalcDetails(List<ValidationRequest> requests,
            GovernanceTreeInfo governanceTreeInfo) {
        for (ValidationRequest vr : requests) {
            if (vr.isWarningOnly()) {
                continue;
            }

            ((ValidationRequestImpl)vr).setComplianceRecalcDetails(
                    ComplianceRecalcDetailsFactory.createComplianceRecalcDetails(
                            vr.getSourceUuid(), governanceTreeInfo));
        }
    }
}
