/*
 * Stand-in for the repository platform's property types (com.hp.ixretia.repository.sdm.propertytypes).
 */
package com.hp.ixretia.repository.sdm.propertytypes;

import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;
import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * A relationship to another artifact.
 */
public class DocumentRelationship implements SinglePropertyValue {

    private final Uuid targetId;

    public DocumentRelationship(Uuid targetId) {
        this.targetId = targetId;
    }

    public Uuid getTargetId() {
        return targetId;
    }

    public String toString() {
        return targetId.toString();
    }
}
