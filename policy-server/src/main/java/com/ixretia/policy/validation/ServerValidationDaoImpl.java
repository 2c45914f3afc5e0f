/*
 * Persists per-policy and per-artifact compliance status once a validation has produced a result.
 * storeComplianceStatus runs inside a Hibernate template callback and hands the session to
 * storeComplianceStatusImpl. That method loads the ValidationResult and skips requests that have
 * no source UUID, no lifecycle UUID, a warning-only flag or no policy UUID. Otherwise it updates
 * the ComplianceStatusByPolicyCurrent row for the source/policy pair. When the per-policy code
 * changes, the old contribution is moved to the new code in the ComplianceStatusCurrent of the
 * source and of each impacted artifact. Status records changed during one call are collected in a
 * map keyed by UUID and saved together at the end.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.ixretia.policy.db.ComplianceStatusDao;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.Resources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Extends BasicHibernateDao to get getHibernateTemplate(); all reads and writes here use the
 * Session that the template hands to the callback.
 */
public class ServerValidationDaoImpl extends BasicHibernateDao implements ServerValidationDao {
    private static final Log cat = LogFactory.getLog(ServerValidationDaoImpl.class);

    /**
     * Used by getOrCreateCSC, getOrCreateCSBPC and the allRecordsAreNewerOrEqualTo checks; a store
     * call that reaches those lookups before injection fails with a NullPointerException.
     */
    private ComplianceStatusDao complianceStatusDao;


    /**
     * Must be set
     *
     * @param complianceStatusDao dao for compliance status
     */
    @Required
    public void setComplianceStatusDao(ComplianceStatusDao complianceStatusDao) {
        this.complianceStatusDao = complianceStatusDao;
    }


    public void storeComplianceStatus(final Long validationResultId, final ValidationRequest validationRequest) {
        // The callback returns null because its work is only changes to the session; the template
        // supplies the session and turns HibernateException into Spring data access exceptions.
        getHibernateTemplate().execute(
                new HibernateCallback<Object>() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                        storeComplianceStatusImpl(session, validationResultId, validationRequest);
                        return null;
                    }
                });
    }

    private void storeComplianceStatusImpl(Session session, Long validationResultId, ValidationRequest validationRequest) {
        if(cat.isDebugEnabled()) {
            cat.debug("storeComplianceStatus for result " + validationResultId + ", request "+validationRequest);
        }

        // session.load may return a proxy, so a missing id shows up as an exception only when a
        // property such as getSource() is first read.
        ValidationResult vr = (ValidationResult) session.load(ValidationResult.class, validationResultId);

        // without a source UUID there is no compliance status to update
        String srcUuid = vr.getSource().getResourceUuid();
        if (srcUuid == null) {
            cat.debug("-> no UUID, skipped");
            return;
        }

        // non-Lifecycle call don't need to be calculated
        String lfcUuid = vr.getLifecycleUuid();
        if (lfcUuid == null) {
            cat.debug("   non-lifecycle validation, skipped");
            return;
        }

        // Optional (warning-only) policies leave all stored compliance records untouched.
        if (validationRequest.isWarningOnly()) {
            cat.debug("-> optional policy, skipped");
            return;
        }

        cat.debug("   lifecycle " + lfcUuid);

        // Get UUID of policy
        Resources tpResource = (Resources) session.load(Resources.class, Long.valueOf(vr.getTpIds()));
        String policyUuid = tpResource.getResourceUuid();
        if (policyUuid == null) {
            cat.debug("policyUuid is null");
            return;
        }

        Long currentValidationTime = vr.getValidationTime();

        ComplianceStatusByPolicyCurrent csbpc = getOrCreateCSBPC(srcUuid, policyUuid);
        // Returns early only when both times are known and the stored one is strictly later: with
        // 200 stored and 150 current, it returns here; with equal times, or either time null, the
        // stored row is overwritten.
        if (currentValidationTime != null && csbpc.getValidationTime() != null) {
            if (currentValidationTime < csbpc.getValidationTime()) {
                cat.debug("-> ComplianceStatusByPolicyCurrent is current");
                return;
            }
        }

        
        // In cache we remember ComplianceStatusCurrent for every resources which has changed during the method, then we finaly write it
        Map<String, ComplianceStatusCurrent> cscMap = new HashMap<String, ComplianceStatusCurrent>();

        // The new per-policy code is computed first so that artifact counters change only when the
        // outcome differs from the stored one, for example compliant to not compliant.
        int newCsbpcResultCode = getResultCodeFromValidationResult(session, validationResultId, validationRequest, vr);

        if (newCsbpcResultCode != csbpc.getResultCode()) {
            //we have to get all artifacts which are related to this uuid also by impact
            Collection<String> uuids = merge(srcUuid, getImpactedArtifacts(validationRequest));
            updateCSCofArtifacts(uuids, csbpc, newCsbpcResultCode, cscMap);            
        }

        // Must run after updateCSCofArtifacts, because that method reads the old result code from
        // csbpc to know what to remove; setting it first would subtract the new code instead.
        csbpc.setResultCode(newCsbpcResultCode);
        csbpc.setValidationResult(vr.getResultId());
        csbpc.setValidationTime(currentValidationTime);
        session.saveOrUpdate(csbpc);

        // Assumes every request is a ValidationRequestImpl; any other implementation throws
        // ClassCastException here and in the two artifact helpers.
        ValidationRequestImpl vrImpl = (ValidationRequestImpl) validationRequest;

        // With recalculation requested, the source's last time moves to this validation time only
        // if the source and all it depends on have records at or after that time.
        if (vrImpl.isRecalculateStatus()) {
            Collection<String> uuidsToCheck = merge(srcUuid, getDependingOnArtifacts(vrImpl));
            if(complianceStatusDao.allRecordsAreNewerOrEqualTo(uuidsToCheck, currentValidationTime)) {
                getOrCreateCSC(srcUuid, cscMap).setLastTime(currentValidationTime);
            }
            

            // Each artifact listed for recalculation goes through the same freshness check against
            // its own dependencies.
            ComplianceRecalcDetails crd = vrImpl.getComplianceRecalcDetails();
            if (crd != null) {
                List<ComplianceRecalcRequest> artifactsToRecalc = crd.getArtifactsToRecalculate();
                for (ComplianceRecalcRequest crr : artifactsToRecalc) {
                    uuidsToCheck = merge(crr.getArtifactUuid(), crr.getArtifactsDependingOn());

                    if(complianceStatusDao.allRecordsAreNewerOrEqualTo(uuidsToCheck, currentValidationTime)) {
                        getOrCreateCSC(crr.getArtifactUuid(), cscMap).setLastTime(currentValidationTime);
                    }
                }
            }
        }

        // Writing the cached records only here saves each touched ComplianceStatusCurrent once,
        // even when several steps changed it.
        for (ComplianceStatusCurrent csc : cscMap.values()) {
            session.saveOrUpdate(csc);
        }
        cat.debug("-> ComplianceStatusCurrent recalculated and updated");
    }



    /**
     * Returns item first, then otherItems; null or empty otherItems gives an immutable one-element
     * list. Duplicates are kept, so merge("a", [b, a]) gives [a, b, a].
     */
    private static <T> Collection<T> merge(T item, Collection<T> otherItems) {
        if(otherItems==null || otherItems.isEmpty()) {
            return Collections.singletonList(item);
        }
        Collection<T> mergedCol = new ArrayList<T>(otherItems.size()+1);
        mergedCol.add(item);
        mergedCol.addAll(otherItems);
        return mergedCol;
    }

    /**
     * Artifacts this validation has impact on, taken from the recalculation details; an empty list
     * when no details are attached.
     */
    private List<String> getImpactedArtifacts(ValidationRequest validationRequest) {
        ValidationRequestImpl vrImpl = (ValidationRequestImpl) validationRequest;
        ComplianceRecalcDetails crd = vrImpl.getComplianceRecalcDetails();
        if (crd==null) {
            return Collections.emptyList();
        }
        return crd.getArtifactsHavingImpactOn();
    }


     /**
      * Artifacts the source depends on, used in the recalculation freshness check; empty when no
      * details are attached.
      */
     private List<String> getDependingOnArtifacts(ValidationRequest validationRequest) {
        ValidationRequestImpl vrImpl = (ValidationRequestImpl) validationRequest;
        ComplianceRecalcDetails crd = vrImpl.getComplianceRecalcDetails();
        if (crd==null) {
            return Collections.emptyList();
        }
        return crd.getArtifactsDependingOn();
    }



    /**
     * For each UUID, removes the pair's previous contribution and adds the new code, then
     * recomputes the overall status; the flag passed to increaseStatus is true when the stored
     * code is RESULT_NOT_VALIDATED, as for a newly created csbpc.
     */
    private void updateCSCofArtifacts(Collection<String> artifactUuids, ComplianceStatusByPolicyCurrent csbpc, int newCsbpcResultCode, Map<String, ComplianceStatusCurrent> cscMap) {
        for(String uuid : artifactUuids) {
            ComplianceStatusCurrent csc = getOrCreateCSC(uuid, cscMap);
            csc.decreaseStatus(csbpc, false);
            csc.increaseStatus(newCsbpcResultCode, csbpc.getResultCode()==ComplianceStatusByPolicyCurrent.RESULT_NOT_VALIDATED);
            csc.recomputeComplianceStatusCurrent();
        }
    }

    /**
     * If the loaded result's id differs from the requested id, the code is read from the
     * ValidationResult that id names; either way the code is then mapped to a per-policy code.
     */
    private int getResultCodeFromValidationResult(Session session, Long validationResultId, ValidationRequest validationRequest, ValidationResult vr) {
        Long vrId = vr.getResultId();
        Integer code;
        if (vrId.equals(validationResultId)) {
            code = vr.getResultCode();
        } else {
            code = ((ValidationResult) session.load(ValidationResult.class, vrId)).getResultCode();
        }

        return calculateResultCode(validationRequest, code);
    }

    /**
     * Looks first in the per-call map, then in the DAO, and creates a new record as a last resort;
     * whatever is found is cached, so later lookups in the same call return the same instance.
     */
    private ComplianceStatusCurrent getOrCreateCSC(String srcUuid, Map<String, ComplianceStatusCurrent> cscMap) {
        ComplianceStatusCurrent csc = cscMap.get(srcUuid);
        if( csc != null) {
            return csc;
        }

        csc = complianceStatusDao.getComplianceStatus(srcUuid);
        if(csc==null) {
            csc = new ComplianceStatusCurrent(srcUuid);
        }
        cscMap.put(srcUuid, csc);
        return csc;
    }



    /**
     * A source/policy pair with no stored row starts as RESULT_NOT_VALIDATED, which
     * updateCSCofArtifacts uses to recognise a first validation.
     */
    private ComplianceStatusByPolicyCurrent getOrCreateCSBPC(String srcUuid, String policyUuid) {
        ComplianceStatusByPolicyCurrent csbpCurrent = complianceStatusDao.getComplianceStatusByPolicy(srcUuid, policyUuid);
        if (csbpCurrent == null) {
            csbpCurrent = new ComplianceStatusByPolicyCurrent(srcUuid, policyUuid, ComplianceStatusByPolicyCurrent.RESULT_NOT_VALIDATED);
        }
        return csbpCurrent;
    }


    // warning-only requests get a weaker result for failing codes
    private int calculateResultCode(ValidationRequest validationRequest, Integer code) {
        int r;
        // Fatal and not-compliant results become RESULT_WARNING for warning-only requests.
        // Compliant and not-applicable results map directly, and unknown codes count as not
        // applicable. A null code throws NullPointerException when the switch unboxes it.
        switch (code) {
            case Result.RESULT_CODE_FATAL_ERROR:
                r = validationRequest.isWarningOnly() ? ComplianceStatusByPolicyCurrent.RESULT_WARNING : ComplianceStatusByPolicyCurrent.RESULT_FATAL_ERROR;
                break;
            case Result.RESULT_CODE_NOT_COMPLIANT:
                r = validationRequest.isWarningOnly() ? ComplianceStatusByPolicyCurrent.RESULT_WARNING : ComplianceStatusByPolicyCurrent.RESULT_NOT_COMPLIANT;
                break;
            case Result.RESULT_CODE_COMPLIANT:
                r = ComplianceStatusByPolicyCurrent.RESULT_COMPLIANT;
                break;
            case Result.RESULT_CODE_NOT_APPLICABLE:
                r = ComplianceStatusByPolicyCurrent.RESULT_NOT_APPLICABLE;
                break;
            default:
                //this should not happen
                r = ComplianceStatusByPolicyCurrent.RESULT_NOT_APPLICABLE;
                break;
        }
        return r;
    }
}
