package com.hp.ixretia.policy.compliance;

import com.hp.ixretia.platform.lifecycle.GovernanceRecord;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventListenerDescriptor;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.ixretia.platform.lifecycle.governance.GovernanceApi;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.validation.ComplianceValidationApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lifecycle event listener for NEXT_STAGE_SELECTED event. Removes the
 * compliance records of all artifacts in the governed tree when the
 * lifecycle stage changes.
 */
@LifecycleEventListenerDescriptor(types = {LifecycleEventType.NEXT_STAGE_SELECTED})
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ClearComplianceOnStageChangeListener implements LifecycleEventListener {

	private static final Log log = LogFactory.getLog(ClearComplianceOnStageChangeListener.class);

	/**
	 * Compliance validation API instance. Used for removing the compliance
	 * records.
	 */
	@Autowired
	private ComplianceValidationApi complianceValidationApi;

	/**
	 * Governance API. Used to get artifact list in the tree.
	 */
	@Autowired
	private GovernanceApi governanceApi;

	public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord) {
		// The descriptor already limits delivery to NEXT_STAGE_SELECTED; this guard keeps the
		// listener a no-op if it is ever invoked with another type.
		if (eventType != LifecycleEventType.NEXT_STAGE_SELECTED) {
			return;
		}

		// Without a record or a root artifact there is no tree to resolve, so no compliance
		// records are removed.
		if (governanceRecord == null || governanceRecord.getRootArtifactUuid() == null) {
			return;
		}

		Set<Uuid> uuids = governanceApi.getArtifactUuidsForTree(governanceRecord.getRootArtifactUuid());
		// The removal API takes string UUIDs. An empty tree still produces a call, with an empty
		// list.
		List<String> uuidStrings = new ArrayList<String>(uuids.size());
		for (Uuid uuid: uuids) {
			uuidStrings.add(uuid.toString());
		}
		this.complianceValidationApi.removeComplianceRecordsOfArtifacts(uuidStrings);
	}
}
