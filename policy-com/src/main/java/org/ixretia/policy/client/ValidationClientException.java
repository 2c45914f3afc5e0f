/*
 * Checked, localized failure of a validation request, built from a message, from a wrapped
 * localized exception, or from a message with any cause.
 */
package org.ixretia.policy.client;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * A validation request to the server failed.
 */
public class ValidationClientException extends LocalizedException {

    /**
     * Fixed serialization version of this exception type.
     */
    private static final long serialVersionUID = 1L;

    public ValidationClientException(L10n message) {
        super(message);
    }

    public ValidationClientException(LocalizedException cause) {
        super(cause);
    }

    public ValidationClientException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
