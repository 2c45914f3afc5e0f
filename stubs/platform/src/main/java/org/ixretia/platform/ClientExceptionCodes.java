/*
 * Stand-in for the platform's client error codes (org.ixretia.platform).
 */
package org.ixretia.platform;

/**
 * Codes of the repository's client errors.
 */
public final class ClientExceptionCodes {

    public static final int REST_API_ERROR = 400;

    private ClientExceptionCodes() {
    }
}
