/*
 * Stand-in for the repository platform's artifact model (com.hp.ixretia.repository.sdm.exceptions).
 */
package com.hp.ixretia.repository.sdm.exceptions;

/**
 * The artifact type defines no property of that name.
 */
public class InvalidPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidPropertyException(String propertyName) {
        super(propertyName);
    }
}
