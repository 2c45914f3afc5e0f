/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * Properties that artifact types include together.
 */
public class PropertyGroup {

    private final Property[] property;

    public PropertyGroup(Property[] property) {
        this.property = property;
    }

    public Property[] getProperty() {
        return property;
    }
}
