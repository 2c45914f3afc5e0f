/*
 * Stand-in for the repository platform's property types (com.hp.ixretia.repository.sdm.propertytypes).
 */
package com.hp.ixretia.repository.sdm.propertytypes;

import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;

/**
 * A text property value.
 */
public class StringProperty implements SinglePropertyValue {

    private final String stringValue;

    public StringProperty(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String toString() {
        return stringValue;
    }
}
