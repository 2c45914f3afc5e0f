/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * A property that an artifact type has: the URI of its descriptor and its cardinality (<code>single</code> or <code>multiple</code>).
 */
public class Property {

    private final String uri;

    private final String cardinality;

    public Property(String uri, String cardinality) {
        this.uri = uri;
        this.cardinality = cardinality;
    }

    public String getUri() {
        return uri;
    }

    public String getCardinality() {
        return cardinality;
    }
}
