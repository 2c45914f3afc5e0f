/*
 * Stand-in for the platform's application server helpers (com.hp.ixretia.j2ee.net).
 */
package com.hp.ixretia.j2ee.net;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns URIs of this server into paths relative to its context root.
 */
public class UrlRelativizer {

    private String baseUri;

    /**
     * @param baseUri the URI of the context root, ending with a slash
     */
    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * @return the path after the context root, or the same string when the URI is not of this server
     * @throws URISyntaxException when the URI is malformed
     */
    public String relativize(String uri) throws URISyntaxException {
        new URI(uri);
        return uri.startsWith(baseUri) ? uri.substring(baseUri.length()) : uri;
    }
}
