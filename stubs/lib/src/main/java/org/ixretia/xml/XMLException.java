/*
 * Stand-in for the maker's XML library (org.ixretia.xml): the checked exception of the XML helpers.
 */
package org.ixretia.xml;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * Error while reading, evaluating or writing XML.
 */
public class XMLException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the localized message
     */
    public XMLException(L10n message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param message the localized message
     * @param cause the cause
     */
    public XMLException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
