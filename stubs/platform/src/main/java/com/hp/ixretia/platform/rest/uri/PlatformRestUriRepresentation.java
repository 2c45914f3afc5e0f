/*
 * Stand-in for the platform's REST URIs (com.hp.ixretia.platform.rest.uri).
 */
package com.hp.ixretia.platform.rest.uri;

import java.util.Date;

/**
 * A parsed REST URI of an artifact.
 */
public class PlatformRestUriRepresentation {

    /**
     * The forms of REST URIs; this server uses the old one,
     * <code>ixretia/platform/rest/repository/PATH?datetime=..&amp;revision=..&amp;meta&amp;desc&amp;data..</code>.
     */
    public enum UriType {
        REST_NEW_ARTIFACT,
        REST_NEW_LOCATION,
        REST_OLD
    }

    private final UriType uriType;

    private final String path;

    private final String queryParameters;

    private final Date time;

    private final Integer revision;

    public PlatformRestUriRepresentation(UriType uriType, String path, String queryParameters, Date time,
                                         Integer revision) {
        this.uriType = uriType;
        this.path = path;
        this.queryParameters = queryParameters;
        this.time = time;
        this.revision = revision;
    }

    public UriType getUriType() {
        return uriType;
    }

    /**
     * @return the artifact path, with a leading "/"
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the query, "" when there is none
     */
    public String getQueryParameters() {
        return queryParameters;
    }

    public Date getTime() {
        return time;
    }

    public Integer getRevision() {
        return revision;
    }

    /**
     * @return the lifecycle process the URI names; this server's URIs name none
     */
    public String getLifecycleProcessId() {
        return null;
    }
}
