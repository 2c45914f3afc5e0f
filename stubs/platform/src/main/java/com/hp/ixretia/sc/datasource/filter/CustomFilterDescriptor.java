/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource.filter).
 */
package com.hp.ixretia.sc.datasource.filter;

/**
 * Names what a custom filter compares: <code>artifactType</code> or a property name.
 */
public class CustomFilterDescriptor {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
