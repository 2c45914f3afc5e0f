/*
 * Stand-in for the repository platform's property types (com.hp.ixretia.repository.sdm.propertytypes).
 */
package com.hp.ixretia.repository.sdm.propertytypes;

import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;

/**
 * A value of a taxonomy: its value and its display name.
 */
public class Category implements SinglePropertyValue {

    private final String val;

    private final String name;

    public Category(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return val;
    }
}
