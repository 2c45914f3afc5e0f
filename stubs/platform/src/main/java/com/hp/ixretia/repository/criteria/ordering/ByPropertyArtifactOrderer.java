/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.criteria.ordering).
 */
package com.hp.ixretia.repository.criteria.ordering;

import com.hp.ixretia.repository.sdm.ArtifactBase;

/**
 * Orders artifacts by the text of a property, case-insensitively; unset values first.
 */
public class ByPropertyArtifactOrderer implements ArtifactOrderer {

    private final String propertyName;

    private final OrderDirection direction;

    public ByPropertyArtifactOrderer(String propertyName, OrderDirection direction) {
        this.propertyName = propertyName;
        this.direction = direction;
    }

    public int compare(ArtifactBase a1, ArtifactBase a2) {
        String v1 = a1.getStringProperty(propertyName);
        String v2 = a2.getStringProperty(propertyName);
        int result = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareToIgnoreCase(v2));
        return direction == OrderDirection.ASCENDING ? result : -result;
    }
}
