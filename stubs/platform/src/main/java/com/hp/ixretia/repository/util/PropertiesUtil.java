/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.util).
 */
package com.hp.ixretia.repository.util;

import java.util.UUID;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * UUID helpers.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    public static Uuid newUuid() {
        return new Uuid(UUID.randomUUID().toString());
    }

    public static Uuid toUuid(String uuid) {
        return new Uuid(uuid);
    }
}
