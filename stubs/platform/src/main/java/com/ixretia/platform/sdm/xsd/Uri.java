/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * A list of URIs.
 */
public class Uri {

    private final String[] uri;

    public Uri(String[] uri) {
        this.uri = uri;
    }

    public String[] getUri() {
        return uri;
    }
}
