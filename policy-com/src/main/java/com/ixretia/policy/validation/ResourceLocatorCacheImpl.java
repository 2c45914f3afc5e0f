package com.ixretia.policy.validation;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.policy.localization.L10n;

/**
 * Implementation of resource locator cache based on java.util.Map.
 *
 * @see ResourceLocatorCache
 */
final class ResourceLocatorCacheImpl implements ResourceLocatorCache {

    /**
     * Underlying map for cache storage.
     */
    private Map<String, ResourceImpl> map = new HashMap<String, ResourceImpl>();

    /**
     * Puts copy of given resource into cache.
     *
     * @param key   Identification of resource in cache. NPE exception if null.
     * @param value Resource to be put. NPE exception if null.
     * @return Previous resource stored in cache under the same identification. Null otherwise.
     */
    public ResourceImpl put(String key, ResourceImpl value) {
        // HashMap would accept nulls, so both are rejected here. This also keeps a null from get
        // meaning only "no entry".
        if (key == null || value == null)
            throw new NullPointerException(new L10n("validation.error.illegal-argument-ex").arg("key == null || value == null").getString());

        // A new ResourceImpl built from value is stored, not the caller's instance. The return
        // value is the previously stored instance.
        return map.put(key, new ResourceImpl(value));
    }

    /**
     * Gets the copy of resource stored for given identification.
     *
     * @param key Identification of resource to be retrieved. NPE exception if null.
     * @return Resource of given key if exists. Null otherwise.
     */
    public ResourceImpl get(String key) {
        if (key == null)
            throw new NullPointerException(new L10n("validation.error.illegal-argument-ex").arg("key == null").getString());

        ResourceImpl storedValue = map.get(key);
        if (storedValue == null) return null;

        // Each call returns a new instance, so callers never receive the stored object itself.
        return new ResourceImpl(storedValue);
    }

}
