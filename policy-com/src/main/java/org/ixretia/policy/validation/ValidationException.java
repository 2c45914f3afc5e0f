package org.ixretia.policy.validation;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * Exception thrown in case that some validator pre-requisites are not fulfilled (such as missing technical policy etc.
 * See exception's localization message for more information).
 */
public class ValidationException extends LocalizedException {
    private static final long serialVersionUID = -8493268162192252494L;

    /**
     * Stays 0 whenever a constructor without an errorCode argument is used.
     */
    private int errorCode = 0;

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     */
    public ValidationException(L10n message) {
        // Error code stays 0.
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param errorCode
     *            error code
     */
    public ValidationException(L10n message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param cause
     *            cause
     */
    public ValidationException(L10n message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param cause
     *            cause
     * @param errorCode
     *            error code
     */
    public ValidationException(L10n message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Constructor
     * 
     * @param cause
     *            cause
     */
    public ValidationException(LocalizedException cause) {
        // Wraps another localized exception; the error code stays 0 unless the constructor below
        // is used.
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param cause
     *            cause
     * @param errorCode
     *            error code
     */
    public ValidationException(LocalizedException cause, int errorCode) {
        // The cause supplies the message, and only the code is stored here.
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Get error code
     * 
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
