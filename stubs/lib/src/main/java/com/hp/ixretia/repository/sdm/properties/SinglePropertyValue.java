/*
 * Stand-in for the repository platform's property value type (com.hp.ixretia.repository.sdm.properties).
 */
package com.hp.ixretia.repository.sdm.properties;

/**
 * One value of a property, single or one of several.
 */
public interface SinglePropertyValue extends PropertyValue {
}
