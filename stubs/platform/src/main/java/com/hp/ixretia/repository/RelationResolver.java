/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository).
 */
package com.hp.ixretia.repository;

import java.util.List;
import java.util.Set;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.properties.Relation;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;

/**
 * Follows the relationships of artifacts.
 */
public interface RelationResolver {

    List<Relation> resolveSpecificRelations(ArtifactBase artifact, Set<String> propertyNames,
                                            ArtifactPartSelector selector);
}
