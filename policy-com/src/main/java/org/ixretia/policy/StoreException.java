package org.ixretia.policy;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * A technical policy or assertion store failed.
 */
public class StoreException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public StoreException(L10n message) {
        super(message);
    }

    /**
     * Use this when a lower-level failure, such as a clone failure, must travel with the localized
     * message.
     */
    public StoreException(L10n message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor of a store error with the message of its cause.
     *
     * @param cause the cause, e.g. the error reported by a repository
     */
    public StoreException(LocalizedException cause) {
        // The cause's localized message becomes this exception's message.
        super(cause);
    }
}
