/*
 * Names an artifact to recalculate together with the uuids of the artifacts that depend on it; the
 * factory builds one for the governance-tree root whenever a sub-artifact is validated.
 */
package com.ixretia.policy.validation;

import java.io.Serializable;
import java.util.List;

public class ComplianceRecalcRequest implements Serializable, Cloneable {

	private static final long serialVersionUID = -385261249687123295L;

	private String artifactUuid;
	private List<String> artifactsDependingOn;

	public String getArtifactUuid() {
		return artifactUuid;
	}

	public void setArtifactUuid(String artifactUuid) {
		this.artifactUuid = artifactUuid;
	}

	public List<String> getArtifactsDependingOn() {
		return artifactsDependingOn;
	}

	public void setArtifactsDependingOn(List<String> artifactsDependingOn) {
		this.artifactsDependingOn = artifactsDependingOn;
	}
}
