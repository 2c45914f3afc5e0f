/*
 * Stand-in for the maker's localization library: an exception whose message is an L10n.
 */
package org.hp.ixretia.localization;

/**
 * Exception carrying a localized message.
 */
public class LocalizedException extends Exception {

    private static final long serialVersionUID = 1L;

    private L10n l10n;

    protected LocalizedException() {
        super();
    }

    public LocalizedException(L10n message) {
        super(message == null ? null : message.getKey());
        this.l10n = message;
    }

    public LocalizedException(L10n message, Throwable cause) {
        super(message == null ? null : message.getKey(), cause);
        this.l10n = message;
    }

    public LocalizedException(LocalizedException cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.l10n = cause == null ? null : cause.getL10n();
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
