/*
 * Stand-in for the WS-I Testing Tools class org.wsi.WSIException.
 */
package org.wsi;

/**
 * Error raised by the WS-I test tools.
 */
public class WSIException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSIException(String message) {
        super(message);
    }

    public WSIException(String message, Throwable cause) {
        super(message, cause);
    }
}
