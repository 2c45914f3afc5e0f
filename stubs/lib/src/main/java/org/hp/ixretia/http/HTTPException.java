/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http): an HTTP error response
 * (status, headers and body) as an IOException.
 */
package org.hp.ixretia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;

/**
 * HTTP response with an error (or otherwise unexpected) status.
 */
public class HTTPException extends IOException {

    private static final long serialVersionUID = 1L;

    private static final Header[] NO_HEADERS = new Header[0];

    private final int status;

    private final String uri;

    /** Headers are not serializable; they are lost when the exception is serialized. */
    private final transient Header[] headers;

    private final byte[] response;

    /**
     * Creates the exception from an executed method, reading its status, headers and body.
     * The connection of the method is not released.
     *
     * @param method the executed method
     */
    public HTTPException(HttpMethod method) {
        this(method, method.getStatusCode(), getURI(method));
    }

    private HTTPException(HttpMethod method, int status, String uri) {
        super("HTTP " + status + " " + nullToEmpty(method.getStatusText()) + " " + uri);
        this.status = status;
        this.uri = uri;
        Header[] h = method.getResponseHeaders();
        this.headers = h == null ? NO_HEADERS : h;
        this.response = readBody(method);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String getURI(HttpMethod method) {
        try {
            return URLHelper.hidePassword(method.getURI().toString());
        } catch (URIException e) {
            return method.getPath();
        }
    }

    private static byte[] readBody(HttpMethod method) {
        try {
            InputStream in = method.getResponseBodyAsStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the HTTP status code.
     *
     * @return the status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the response headers.
     *
     * @return the headers, never null
     */
    public Header[] getHeaders() {
        return headers == null ? NO_HEADERS : headers;
    }

    /**
     * Returns the response body.
     *
     * @return the body bytes, or null when there was none or it could not be read
     */
    public byte[] getResponseAsArray() {
        return response;
    }
}
