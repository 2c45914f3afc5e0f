/*
 * Stand-in for the platform's REST URIs (com.hp.ixretia.platform.rest.builders).
 */
package com.hp.ixretia.platform.rest.builders;

/**
 * Builds links to REST resources.
 */
public class RestLinkBuilder {

    private String baseUri;

    /**
     * @param baseUri the URI of the context root, ending with a slash
     */
    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * @param contextPath the context path to build on, null for this server's
     * @param secure whether the link is for TLS (this server has one URI for both)
     * @param basicAuthentication whether the link is for the endpoint with HTTP basic authentication
     * @return the URI that the location path of an artifact is appended to
     */
    public String buildLocationRootHref(String contextPath, boolean secure, boolean basicAuthentication) {
        return (contextPath == null ? baseUri : contextPath) + (basicAuthentication ? "ixretia/platform/restBasic/repository"
            : "ixretia/platform/rest/repository");
    }
}
