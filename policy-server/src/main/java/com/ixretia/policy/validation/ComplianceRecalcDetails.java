/*
 * Holds, for one validation request, how its compliance result spreads through a governance tree:
 * which artifacts its status feeds into, which artifacts depend on it, and which extra
 * recalculation requests it triggers. ComplianceRecalcDetailsFactory fills all three lists, and
 * ComplianceValidationApiImpl reads the impact list to update summary statuses.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.NotNull;

import java.io.Serializable;
import java.util.List;

class ComplianceRecalcDetails implements Serializable, Cloneable {

    private static final long serialVersionUID = -582765291663381297L;

    /**
     * The setters assign whatever list they are given; the factory passes either an empty list or
     * a single-element list here.
     */
    @NotNull
    private List<String> artifactsHavingImpactOn;
    @NotNull
    private List<String> artifactsDependingOn;
    @NotNull
    private List<ComplianceRecalcRequest> artifactsToRecalculate;

    @NotNull
    public List<String> getArtifactsHavingImpactOn() {
        return artifactsHavingImpactOn;
    }

    public void setArtifactsHavingImpactOn(List<String> artifactsHavingImpactOn) {
        this.artifactsHavingImpactOn = artifactsHavingImpactOn;
    }

    @NotNull
    public List<String> getArtifactsDependingOn() {
        return artifactsDependingOn;
    }

    public void setArtifactsDependingOn(List<String> artifactsDependingOn) {
        this.artifactsDependingOn = artifactsDependingOn;
    }

    @NotNull
    public List<ComplianceRecalcRequest> getArtifactsToRecalculate() {
        return artifactsToRecalculate;
    }

    public void setArtifactsToRecalculate(
            List<ComplianceRecalcRequest> artifactsToRecalculate) {
        this.artifactsToRecalculate = artifactsToRecalculate;
    }
}
