/*
 * Stand-in for the repository platform's property value type (com.hp.ixretia.repository.sdm.properties).
 */
package com.hp.ixretia.repository.sdm.properties;

/**
 * Value of an artifact property.
 */
public interface PropertyValue {
}
