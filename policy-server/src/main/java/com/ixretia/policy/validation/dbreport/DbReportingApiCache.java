/*
 * Holds three mutable collections for package code to share between calls: a map from String keys
 * to Long ids, a set of Strings and a set of Longs, each sized at first for 32 entries. The
 * package-private getters return the live collections rather than copies. HashMap and HashSet are
 * not synchronized, so sharing them across threads needs outside locking.
 */
package com.ixretia.policy.validation.dbreport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DbReportingApiCache {

    private static final int INITIAL_ID_CACHE_CAPACITY = 32;

    private final Map<String, Long> resourceIdMap;
    private final Set<String> updatedResourcesSet;
    private final Set<Long> inValidatedResourcesSet;

    public DbReportingApiCache() {
        this.resourceIdMap = new HashMap<String, Long>(INITIAL_ID_CACHE_CAPACITY);
        this.updatedResourcesSet = new HashSet<String>(INITIAL_ID_CACHE_CAPACITY);
        this.inValidatedResourcesSet = new HashSet<Long>(INITIAL_ID_CACHE_CAPACITY);
    }

    Map<String, Long> getResourceIdMap() {
        return resourceIdMap;
    }

    Set<String> getUpdatedResourcesSet() {
        return updatedResourcesSet;
    }

    Set<Long> getInValidatedResourcesSet() {
        return inValidatedResourcesSet;
    }
}
