/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.exceptions).
 */
package com.hp.ixretia.repository.exceptions;

import org.hp.ixretia.localization.L10n;

/**
 * The user may not take that action.
 */
public class AccessControlException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public AccessControlException(L10n message) {
        super(message);
    }
}
