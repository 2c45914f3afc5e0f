package com.ixretia.policy.validation;

/**
 * Cache for underlying resource locator.
 *
 * @see ResourceLocator
 */
interface ResourceLocatorCache {

    /**
     * Puts the resource into cache.
     *
     * @param key   Identification of resource in cache.
     * @param value Resource to be put.
     * @return Previous resource stored in cache under the same identification. Null otherwise.
     */
    ResourceImpl put(String key, ResourceImpl value);

    /**
     * Gets the resource for given identification.
     *
     * @param key Identification of resource to be retrieved.
     * @return Resource of given key if exists. Null otherwise.
     */
    ResourceImpl get(String key);

}
