/*
 * Unchecked exception for the data-access layer that carries a localized L10n message and,
 * optionally, a cause and an integer error code. The code stays 0 unless one of the two
 * constructors taking errorCode sets it, and getErrorCode reads it back.
 */
package com.ixretia.policy.db;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedRuntimeException;

public class DatabaseException extends LocalizedRuntimeException {
    private static final long serialVersionUID = -8493268162192252494L;

    private int errorCode = 0;

    public DatabaseException(L10n message) {
        super(message);
    }

    public DatabaseException(L10n message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public DatabaseException(L10n message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(L10n message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
    
}
