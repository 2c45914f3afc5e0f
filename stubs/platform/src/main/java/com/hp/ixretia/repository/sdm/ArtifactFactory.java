/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm).
 */
package com.hp.ixretia.repository.sdm;

/**
 * Creates artifacts that are not stored yet.
 */
public interface ArtifactFactory {

    ArtifactBase newArtifact(String sdmName);
}
