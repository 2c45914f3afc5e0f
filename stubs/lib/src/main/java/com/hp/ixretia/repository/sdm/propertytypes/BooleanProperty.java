/*
 * Stand-in for the repository platform's property types (com.hp.ixretia.repository.sdm.propertytypes).
 */
package com.hp.ixretia.repository.sdm.propertytypes;

import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;

/**
 * A boolean property value.
 */
public class BooleanProperty implements SinglePropertyValue {

    private final Boolean booleanValue;

    public BooleanProperty(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public String toString() {
        return String.valueOf(booleanValue);
    }
}
