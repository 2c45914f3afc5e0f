/*
 * Stand-in for the repository platform's UUID property type (com.hp.ixretia.repository.sdm.properties):
 * the UUID string of an artifact.
 */
package com.hp.ixretia.repository.sdm.properties;

import java.io.Serializable;

/**
 * UUID of a repository artifact.
 */
public final class Uuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public Uuid(String value) {
        if (value == null) {
            throw new IllegalArgumentException("uuid == null");
        }
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof Uuid && value.equals(((Uuid) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
