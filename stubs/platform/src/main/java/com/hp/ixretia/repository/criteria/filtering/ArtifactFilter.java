/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.criteria.filtering).
 */
package com.hp.ixretia.repository.criteria.filtering;

import com.hp.ixretia.repository.sdm.ArtifactBase;

/**
 * A condition on artifacts.
 */
public abstract class ArtifactFilter {

    public abstract boolean accept(ArtifactBase artifact);

    public ArtifactFilter combineAnd(final ArtifactFilter other) {
        final ArtifactFilter self = this;
        return new ArtifactFilter() {
            public boolean accept(ArtifactBase artifact) {
                return self.accept(artifact) && other.accept(artifact);
            }
        };
    }

    public ArtifactFilter combineOr(final ArtifactFilter other) {
        final ArtifactFilter self = this;
        return new ArtifactFilter() {
            public boolean accept(ArtifactBase artifact) {
                return self.accept(artifact) || other.accept(artifact);
            }
        };
    }
}
