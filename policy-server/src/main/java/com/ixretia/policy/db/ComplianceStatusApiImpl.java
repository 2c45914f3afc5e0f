/*
 * Implements ComplianceStatusApi mostly by delegating to ComplianceStatusDao. The obsolete-status
 * lookup first asks ValidationPmApi for the artifact's lifecycle info to decide which artifacts
 * the status depends on. The deprecated batch methods reject null or empty input, query the DAO
 * once and index the results by artifact UUID.
 */
package com.ixretia.policy.db;

import com.hp.ixretia.platform.lifecycle.validation.ArtifactLifecycleInfo;
import com.hp.ixretia.platform.lifecycle.validation.ValidationPmApi;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.localization.L10n;

public class ComplianceStatusApiImpl implements ComplianceStatusApi {

    private static final Log cat = LogFactory.getLog(ComplianceStatusApiImpl.class);

    @Autowired
    private DeadlockSafeRunner deadlockSafeRunner;
    @Autowired
    private ComplianceStatusDao complianceStatusDao;
    @Autowired
    private ValidationPmApi validationPmApi;

    /**
     *
     * @param artifactUuid A UUID of validating artifact. The validating artifact is an artifact which validation triggered.
     * @return the obsolete status, or null when the artifact is not governed.
     * @throws com.ixretia.policy.db.DatabaseException
     */
    public ComplianceStatusCurrent getObsoleteComplianceStatus(String artifactUuid) throws DatabaseException {
        ArtifactLifecycleInfo lifecycleInfo = validationPmApi.getArtifactLifecycleInfo(artifactUuid);
        // Ungoverned artifacts get null without any DAO query. The lifecycle info itself is
        // dereferenced, so it must be non-null.
        if(!lifecycleInfo.isGoverned()) return null;

        // A root artifact's status depends on itself plus every sub-artifact in its governance
        // tree, so root "R" with subs [S1, S2] is queried with [R, S1, S2]. Any other artifact
        // depends only on itself.
        if (lifecycleInfo.isRootArtifact()) {
            // master artifact status
			Collection<String> dependsOnArtifacts = merge(artifactUuid, lifecycleInfo.getGovernanceTreeInfo().getSubArtifactUuids());
            return complianceStatusDao.getObsoleteComplianceStatus(artifactUuid, dependsOnArtifacts);
        } else {
            // single artifact status
            return complianceStatusDao.getObsoleteComplianceStatus(artifactUuid, Collections.singletonList(artifactUuid));
        }
    }

    /**
     * Returns a collection holding {@code item} followed by {@code otherItems}.
     */
    private static <T> Collection<T> merge(T item, Collection<T> otherItems) {
        // A null or empty sub-artifact collection yields a one-element singletonList, which cannot
        // be modified.
        if(otherItems == null || otherItems.isEmpty()) return Collections.singletonList(item);

        // The capacity is exactly the sub-artifacts plus the leading item, so the list never
        // grows.
        Collection<T> mergedCol = new ArrayList<T>(otherItems.size() + 1);
        mergedCol.add(item);
        mergedCol.addAll(otherItems);
        return mergedCol;
    }

    public List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(String artifactUuid) throws DatabaseException {
        return complianceStatusDao.getComplianceStatusesByPolicy(artifactUuid);
    }

    public List<ComplianceStatusByPolicyCurrent> getComplianceStatusesByPolicy(Uuid artifactUuid) throws DatabaseException {
        // A null Uuid is rejected with DatabaseException instead of a NullPointerException from
        // toString, and the message argument is null.
        if ( artifactUuid == null) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuid));
        }
        return getComplianceStatusesByPolicy(artifactUuid.toString());
    }

    @Deprecated
    public Map<String, ComplianceStatusCurrent> getComplianceStatuses(List<String> artifactUuids) throws DatabaseException {
        // A null or empty list is rejected before the DAO is queried.
        if (artifactUuids == null || artifactUuids.size() < 1) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuids));
        }
        List<ComplianceStatusCurrent> statuses = complianceStatusDao.getCompStatuses(artifactUuids);
        Map<String, ComplianceStatusCurrent> results = new HashMap<String, ComplianceStatusCurrent>(statuses.size());
        // If two returned statuses share an artifact UUID, the later one overwrites the earlier in
        // the map.
        for (ComplianceStatusCurrent status : statuses) {
            results.put(status.getArtifactUuid(), status);
        }
        return results;
    }

    @Deprecated
    public Map<Uuid, ComplianceStatusCurrent> getCompStatusesByUuids(List<Uuid> artifactUuids) throws DatabaseException {
        if (artifactUuids == null || artifactUuids.size() < 1) {
            throw new DatabaseException(new L10n("dbreport.error.failed_get_artifact").arg(artifactUuids));
        }
        List<String> uuids = new ArrayList<String>(artifactUuids.size());
        for (Uuid uuid : artifactUuids) {
            // Null entries are skipped silently, so a list holding only nulls passes the size
            // check but sends an empty list to the DAO.
            if (uuid == null) {
                continue;
            }
            uuids.add(uuid.toString());
        }
        List<ComplianceStatusCurrent> statuses = complianceStatusDao.getCompStatuses(uuids);
        Map<Uuid, ComplianceStatusCurrent> results = new HashMap<Uuid, ComplianceStatusCurrent>(statuses.size());
        for (ComplianceStatusCurrent status : statuses) {
            // Keys are converted back from the stored String UUID with PropertiesUtil.toUuid, and
            // a later status with the same key replaces an earlier one.
            results.put(PropertiesUtil.toUuid(status.getArtifactUuid()), status);
        }
        return results;
    }
}
