/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.cleaner).
 */
package com.hp.ixretia.sc.cleaner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hp.ixretia.lang.Pair;

/**
 * Typed properties with defaults: a property is registered with its type and default, then set and read.
 */
public abstract class AbstractCleanerConfiguration {

    private final Map<String, Class<?>> types = new LinkedHashMap<String, Class<?>>();

    private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    protected <T> void registerProperty(String key, Class<T> type, T defaultValue) {
        types.put(key, type);
        defaults.put(key, defaultValue);
        values.put(key, defaultValue);
    }

    /**
     * @throws IllegalArgumentException when the property is not registered or the value is of another type
     */
    public <T> void setProperty(String key, T value) {
        Class<?> type = types.get(key);
        if (type == null || (value != null && !type.isInstance(value))) {
            throw new IllegalArgumentException(key + "=" + value);
        }
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) values.get(key);
    }

    public List<String> getRegisteredProperties() {
        return new ArrayList<String>(types.keySet());
    }

    public List<Pair<String, Object>> getProperties() {
        List<Pair<String, Object>> properties = new ArrayList<Pair<String, Object>>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            properties.add(new Pair<String, Object>(value.getKey(), value.getValue()));
        }
        return properties;
    }

    public void resetProperties() {
        values.putAll(defaults);
    }
}
