/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http) over commons-httpclient 3.1:
 * GET and POST with basic authentication taken from a CredentialsList.
 */
package org.hp.ixretia.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.L10n;

/**
 * Runs HTTP requests. Each returns the executed method; the caller reads the response and
 * then calls {@link HttpMethod#releaseConnection()}. Error statuses (400 and above) are
 * thrown as {@link HTTPException}, after the connection has been released.
 */
public final class HTTPClient {

    private static final Log cat = LogFactory.getLog(HTTPClient.class);

    private HTTPClient() {
    }

    /**
     * Runs a GET request.
     *
     * @param uri the absolute http(s) URI; {@code user:password@} in it is used for basic auth
     * @param credentials the credentials to choose from (may be null)
     * @param headers extra request headers (may be null)
     * @param unused not used, pass null
     * @param manager the connection manager (null: a new one that closes after each request)
     * @return the executed method, with a status below 400
     * @throws URISyntaxException when the URI is not an absolute http(s) URI
     * @throws HTTPException when the server answers with a status of 400 or more
     * @throws IOException when the request fails
     * @throws CredentialsException when the matching credentials are unusable
     */
    public static HttpMethod doGet(String uri, CredentialsList credentials, Header[] headers,
            Object unused, HttpConnectionManager manager)
        throws URISyntaxException, IOException, CredentialsException
    {
        Target target = prepare(uri);
        GetMethod method;
        try {
            method = new GetMethod(target.uri);
        } catch (RuntimeException e) {
            throw invalid(uri, e);
        }
        return execute(target, method, credentials, headers, manager);
    }

    /**
     * Runs a POST request.
     *
     * @param uri the absolute http(s) URI; {@code user:password@} in it is used for basic auth
     * @param credentials the credentials to choose from (may be null)
     * @param entity the request body (may be null)
     * @param headers extra request headers (may be null)
     * @param unused not used, pass null
     * @param manager a {@link HttpConnectionManager}, or null for a new one
     * @return the executed method, with a status below 400
     * @throws URISyntaxException when the URI is not an absolute http(s) URI
     * @throws HTTPException when the server answers with a status of 400 or more
     * @throws IOException when the request fails
     * @throws CredentialsException when the matching credentials are unusable
     */
    public static HttpMethod doPost(String uri, CredentialsList credentials, RequestEntity entity,
            Header[] headers, Object unused, Object manager)
        throws URISyntaxException, IOException, CredentialsException
    {
        Target target = prepare(uri);
        PostMethod method;
        try {
            method = new PostMethod(target.uri);
        } catch (RuntimeException e) {
            throw invalid(uri, e);
        }
        if (entity != null) {
            method.setRequestEntity(entity);
        }
        HttpConnectionManager m = manager instanceof HttpConnectionManager
                ? (HttpConnectionManager) manager : null;
        return execute(target, method, credentials, headers, m);
    }

    /** A checked request URI, without user info, plus the user info. */
    private static final class Target {
        private String uri;
        private URI parsed;
        private String userInfo;
    }

    private static Target prepare(String uri) throws URISyntaxException {
        if (uri == null) {
            throw new URISyntaxException("null", "URI is null");
        }
        URI u = new URI(uri);
        String scheme = u.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new URISyntaxException(uri, "Absolute http or https URI expected");
        }
        if (u.getHost() == null) {
            throw new URISyntaxException(uri, "URI has no host");
        }
        Target target = new Target();
        target.userInfo = u.getUserInfo();
        target.uri = stripUserInfo(uri);
        target.parsed = new URI(target.uri);
        return target;
    }

    private static String stripUserInfo(String uri) {
        int start = uri.indexOf("://") + 3;
        int end = uri.length();
        for (int i = start; i < uri.length(); i++) {
            char ch = uri.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        int at = uri.lastIndexOf('@', end - 1);
        return at < start ? uri : uri.substring(0, start) + uri.substring(at + 1);
    }

    private static URISyntaxException invalid(String uri, RuntimeException e) {
        URISyntaxException ex = new URISyntaxException(URLHelper.hidePassword(uri), String.valueOf(e.getMessage()));
        ex.initCause(e);
        return ex;
    }

    private static HttpMethod execute(Target target, HttpMethod method, CredentialsList credentials,
            Header[] headers, HttpConnectionManager manager)
        throws IOException, CredentialsException
    {
        HttpClient client = new HttpClient(manager != null ? manager : new SimpleHttpConnectionManager(true));

        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] != null) {
                    method.addRequestHeader(headers[i]);
                }
            }
        }

        String user = null;
        String password = null;
        if (target.userInfo != null) {
            int colon = target.userInfo.indexOf(':');
            user = colon < 0 ? target.userInfo : target.userInfo.substring(0, colon);
            password = colon < 0 ? "" : target.userInfo.substring(colon + 1);
        } else if (credentials != null) {
            BasicCredentials c = credentials.getCredentials(target.uri);
            if (c != null) {
                user = c.getUsername();
                password = c.getPassword() == null ? "" : c.getPassword();
            }
        }
        if (user != null) {
            if (user.length() == 0 || user.indexOf(':') >= 0) {
                throw new CredentialsException(
                    new L10n("http.credentials.invalid-user").arg(user).arg(URLHelper.hidePassword(target.uri)));
            }
            AuthScope scope = new AuthScope(target.parsed.getHost(), BasicCredentials.effectivePort(target.parsed));
            client.getState().setCredentials(scope, new UsernamePasswordCredentials(user, password));
            client.getParams().setAuthenticationPreemptive(true);
            method.setDoAuthentication(true);
        }

        if (cat.isDebugEnabled()) {
            cat.debug(method.getName() + " " + target.uri + (user == null ? "" : " as " + user));
        }

        boolean ok = false;
        try {
            int status = client.executeMethod(method);
            if (cat.isDebugEnabled()) {
                cat.debug("-> " + status + " " + method.getStatusText());
            }
            if (status >= 400) {
                throw new HTTPException(method);
            }
            ok = true;
            return method;
        } finally {
            if (!ok) {
                method.releaseConnection();
            }
        }
    }
}
