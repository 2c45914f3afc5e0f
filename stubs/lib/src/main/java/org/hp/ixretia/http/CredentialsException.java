/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http): the checked exception
 * raised when credentials are missing, malformed or refused.
 */
package org.hp.ixretia.http;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * Signals a problem with the credentials used for a request.
 */
public class CredentialsException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the localized message
     */
    public CredentialsException(L10n message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param message the localized message
     * @param cause the cause
     */
    public CredentialsException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
