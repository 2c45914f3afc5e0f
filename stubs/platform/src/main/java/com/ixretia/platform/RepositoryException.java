/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

/**
 * A repository operation failed; the code says why (see {@link com.ixretia.platform.rest.RestException}).
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public RepositoryException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RepositoryException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
