/*
 * Stand-in for the repository platform's UUID property type (com.hp.ixretia.repository.sdm.properties);
 * the project names it only as a parameter type.
 */
package com.hp.ixretia.repository.sdm.properties;

/**
 * UUID of a repository artifact.
 */
public class Uuid {
}
