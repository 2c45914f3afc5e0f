/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http): HTTP basic credentials
 * that apply to every URI below a base URI.
 */
package org.hp.ixretia.http;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * User name and password for HTTP basic authentication, valid for a URI prefix.
 */
public class BasicCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;

    private final String username;

    private final String password;

    /**
     * Creates credentials for all URIs starting with the given one.
     *
     * @param uri the base URI (scheme, host, port and path prefix)
     * @param username the user name
     * @param password the password
     */
    public BasicCredentials(String uri, String username, String password) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    /**
     * Creates credentials for all URIs starting with the given one.
     *
     * @param uri the base URI (scheme, host, port and path prefix)
     * @param username the user name
     * @param password the password
     */
    public BasicCredentials(URI uri, String username, String password) {
        this(uri == null ? null : uri.toString(), username, password);
    }

    /**
     * Returns the base URI the credentials apply to.
     *
     * @return the base URI
     */
    public String getURI() {
        return uri;
    }

    /**
     * Returns the user name.
     *
     * @return the user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Tells how well these credentials fit a request URI.
     *
     * @param request the request URI (absolute)
     * @return -1 when they do not apply, otherwise the length of the matched prefix
     */
    int match(URI request) {
        URI base;
        try {
            base = new URI(uri);
        } catch (URISyntaxException e) {
            base = null;
        }
        if (base == null || base.getHost() == null || request.getHost() == null) {
            // not a server URI: compare the plain strings
            return request.toString().startsWith(uri) ? uri.length() : -1;
        }
        if (!equalsIgnoreCase(base.getScheme(), request.getScheme())
                || !base.getHost().equalsIgnoreCase(request.getHost())
                || effectivePort(base) != effectivePort(request)) {
            return -1;
        }
        String basePath = base.getRawPath() == null ? "" : base.getRawPath();
        String requestPath = request.getRawPath() == null ? "" : request.getRawPath();
        if (basePath.length() == 0 || "/".equals(basePath)) {
            return 0;
        }
        if (requestPath.length() == 0) {
            requestPath = "/";
        }
        return requestPath.startsWith(basePath) ? basePath.length() : -1;
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Returns the port of the URI, or the default port of its scheme.
     *
     * @param u the URI
     * @return the port
     */
    static int effectivePort(URI u) {
        if (u.getPort() >= 0) {
            return u.getPort();
        }
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /**
     * Returns the base URI and the user name (never the password).
     *
     * @return a description for logs
     */
    public String toString() {
        return "BasicCredentials[" + URLHelper.hidePassword(uri) + ", user=" + username + "]";
    }
}
