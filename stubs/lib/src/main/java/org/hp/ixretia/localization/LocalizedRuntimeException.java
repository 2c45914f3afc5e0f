/*
 * Stand-in for the maker's localization library: an unchecked exception whose message is an L10n.
 */
package org.hp.ixretia.localization;

/**
 * Unchecked exception carrying a localized message.
 */
public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final L10n l10n;

    public LocalizedRuntimeException(L10n message) {
        super(message == null ? null : message.getKey());
        this.l10n = message;
    }

    public LocalizedRuntimeException(L10n message, Throwable cause) {
        super(message == null ? null : message.getKey(), cause);
        this.l10n = message;
    }

    public L10n getL10n() {
        return l10n;
    }

    public String getMessage() {
        return getLocalizedMessage();
    }

    public String getLocalizedMessage() {
        return l10n == null ? super.getMessage() : l10n.getString();
    }
}
