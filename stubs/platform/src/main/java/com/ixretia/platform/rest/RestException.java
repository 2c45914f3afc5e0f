/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform.rest).
 */
package com.ixretia.platform.rest;

/**
 * Codes of REST errors.
 */
public final class RestException {

    public static final Integer ACCESS_DENIED = 403;

    public static final Integer DOCUMENT_NOT_FOUND = 404;

    private RestException() {
    }
}
