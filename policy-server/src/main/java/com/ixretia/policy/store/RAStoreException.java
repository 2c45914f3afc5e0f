/*
 * A store exception that carries a QName error code next to its localized message. Each
 * constructor hands the message or cause to StoreException and keeps the code for getCode. A
 * runtime cause is wrapped in a wildcard message built from its localized text.
 */
package com.ixretia.policy.store;

import javax.xml.namespace.QName;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;
import org.hp.ixretia.localization.LocalizedRuntimeException;
import org.ixretia.policy.StoreException;

public class RAStoreException extends StoreException {

    private QName errorCode;

    public RAStoreException(L10n message, QName code) {
        super(message);
        errorCode = code;
    }

    public RAStoreException(L10n message, Throwable cause, QName code) {
        super(message, cause);
        errorCode = code;
    }

    public RAStoreException(LocalizedException cause, QName code) {
        super(cause);
        errorCode = code;
    }

    public RAStoreException(LocalizedRuntimeException cause, QName code) {
        super(new org.ixretia.policy.localization.L10n("exception-conversion-wildcard").arg(cause.getLocalizedMessage()), cause);
        errorCode = code;
    }

    public QName getCode() {
        return errorCode;
    }
}
