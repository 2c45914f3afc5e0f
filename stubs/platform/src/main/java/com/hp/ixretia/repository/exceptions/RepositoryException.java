/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.exceptions).
 */
package com.hp.ixretia.repository.exceptions;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedRuntimeException;

/**
 * A repository operation failed.
 */
public class RepositoryException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    public RepositoryException(L10n message) {
        super(message);
    }
}
