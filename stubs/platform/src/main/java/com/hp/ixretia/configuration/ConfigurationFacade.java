/*
 * Stand-in for the platform's configuration store (com.hp.ixretia.configuration): properties per scope, in memory.
 */
package com.hp.ixretia.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.hp.ixretia.configuration.scope.Scope;

/**
 * Reads and writes configuration properties of a scope.
 */
public class ConfigurationFacade {

    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    /**
     * @return the value, null when unset
     */
    public Object getProperty(Scope scope, String key) {
        return properties.get(scope.getDomainId() + "/" + key);
    }

    public void setProperty(Scope scope, String key, String value) {
        properties.put(scope.getDomainId() + "/" + key, value);
    }
}
