/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * The values of a property: a taxonomy, or null for text.
 */
public class Range {

    private final String taxonomy;

    public Range(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public String getTaxonomy() {
        return taxonomy;
    }
}
