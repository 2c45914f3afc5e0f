/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * The properties of an artifact type, and the groups it includes (null for none).
 */
public class Properties {

    private final Property[] property;

    private final Uri includePropertyGroups;

    public Properties(Property[] property, Uri includePropertyGroups) {
        this.property = property;
        this.includePropertyGroups = includePropertyGroups;
    }

    public Property[] getProperty() {
        return property;
    }

    public Uri getIncludePropertyGroups() {
        return includePropertyGroups;
    }
}
