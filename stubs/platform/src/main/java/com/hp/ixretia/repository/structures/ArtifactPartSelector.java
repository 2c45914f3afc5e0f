/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.structures): the stand-in always reads whole artifacts.
 */
package com.hp.ixretia.repository.structures;

/**
 * The parts of an artifact to read.
 */
public class ArtifactPartSelector {

    public static final ArtifactPartSelector ALL_PROPERTIES = new ArtifactPartSelector("*");

    public static final ArtifactPartSelector NO_PROPERTIES = new ArtifactPartSelector();

    public static final ArtifactPartSelector NO_RELATIONS = new ArtifactPartSelector("-relations");

    public ArtifactPartSelector(String... parts) {
    }
}
