/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http): small URI string helpers.
 */
package org.hp.ixretia.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URI string helpers.
 */
public final class URLHelper {

    private URLHelper() {
    }

    /**
     * Replaces the password of {@code scheme://user:password@host...} with {@code ***}.
     *
     * @param uri the URI (may be null)
     * @return the URI without a readable password; null for null
     */
    public static String hidePassword(String uri) {
        if (uri == null) {
            return null;
        }
        int start = uri.indexOf("://");
        if (start < 0) {
            return uri;
        }
        start += 3;
        int end = uri.length();
        for (int i = start; i < uri.length(); i++) {
            char ch = uri.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        int at = uri.lastIndexOf('@', end - 1);
        if (at < start) {
            return uri;
        }
        int colon = uri.indexOf(':', start);
        if (colon < 0 || colon > at) {
            return uri;
        }
        return uri.substring(0, colon + 1) + "***" + uri.substring(at);
    }

    /**
     * URL-encodes a string (UTF-8, form encoding: a space becomes '+').
     *
     * @param s the string (may be null)
     * @return the encoded string; null for null
     */
    public static String escapeString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }
}
