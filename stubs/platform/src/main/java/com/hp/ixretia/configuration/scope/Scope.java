/*
 * Stand-in for the platform's configuration store (com.hp.ixretia.configuration.scope).
 */
package com.hp.ixretia.configuration.scope;

/**
 * A configuration scope: here, a domain.
 */
public final class Scope {

    private final String domainId;

    public Scope(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return domainId;
    }
}
