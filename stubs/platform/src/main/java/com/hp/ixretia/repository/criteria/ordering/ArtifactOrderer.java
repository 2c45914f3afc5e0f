/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.criteria.ordering).
 */
package com.hp.ixretia.repository.criteria.ordering;

import java.util.Comparator;

import com.hp.ixretia.repository.sdm.ArtifactBase;

/**
 * An order of artifacts.
 */
public interface ArtifactOrderer extends Comparator<ArtifactBase> {

    /**
     * Directions.
     */
    enum OrderDirection {
        ASCENDING, DESCENDING
    }
}
