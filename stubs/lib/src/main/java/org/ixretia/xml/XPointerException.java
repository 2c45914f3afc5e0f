/*
 * Stand-in for the maker's XML library (org.ixretia.xml): the exception for malformed XPointers.
 */
package org.ixretia.xml;

import org.hp.ixretia.localization.L10n;

/**
 * An XPointer expression is malformed or cannot be used where it was given.
 */
public class XPointerException extends XMLException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the localized message
     */
    public XPointerException(L10n message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param message the localized message
     * @param cause the cause
     */
    public XPointerException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
