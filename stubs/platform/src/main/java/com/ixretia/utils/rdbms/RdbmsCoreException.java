/*
 * Stand-in for the platform's relational runtime (com.ixretia.utils.rdbms).
 */
package com.ixretia.utils.rdbms;

/**
 * A technical failure of the relational runtime.
 */
public class RdbmsCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public RdbmsCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
