/*
 * Stand-in for the platform's configuration store (com.hp.ixretia.configuration).
 */
package com.hp.ixretia.configuration;

import com.hp.ixretia.configuration.scope.Scope;

/**
 * Gives configuration scopes.
 */
public class ScopeFactory {

    public Scope getDomainScope(String domainId) {
        return new Scope(domainId);
    }
}
