package com.ixretia.policy.tools;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * Failure raised by the policy tools, carrying a localized message and, optionally, its cause.
 */
public class ToolException extends LocalizedException {

    private static final long serialVersionUID = 2463982258177042741L;

    /**
     * Not intended to use, for serialization use.
     */
    protected ToolException() {
    }

    /**
     * Create exception.
     *
     * @param message message associated with exception
     */
    public ToolException(L10n message) {
        super(message);
    }

    /**
     * Create exception.
     *
     * @param message message associated with exception
     * @param cause root cause of exception
     */
    public ToolException(L10n message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps another localized exception as the cause.
     */
    public ToolException(LocalizedException cause) {
        super(cause);
    }

}
