/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository).
 */
package com.hp.ixretia.repository;

import java.util.List;

import com.hp.ixretia.repository.command.FindCommand;
import com.hp.ixretia.repository.command.GetCommand;
import com.hp.ixretia.repository.command.UpdateCommand;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.security.acl.Action;

/**
 * Reads and writes the artifacts of the repository. Each write makes a new revision.
 */
public interface RepositoryService {

    /**
     * @return the latest revision, null when there is no such artifact
     */
    ArtifactBase getArtifact(Uuid uuid);

    ArtifactBase getArtifact(Uuid uuid, ArtifactPartSelector selector);

    /**
     * @return the revision that the command selects, null when there is none
     */
    ArtifactBase getArtifact(GetCommand command);

    ArtifactData getArtifactData(Uuid uuid);

    ArtifactData getArtifactData(Uuid uuid, Integer revision);

    /**
     * @return the latest revisions of the artifacts of the command's type that its filter accepts
     */
    List<ArtifactBase> findArtifacts(FindCommand command);

    List<ArtifactBase> getArtifactHistory(Uuid uuid, ArtifactPartSelector selector);

    List<Action> getEffectiveActions(Uuid uuid);

    ArtifactBase createArtifact(ArtifactBase artifact, ArtifactData data);

    ArtifactBase updateArtifact(UpdateCommand command);

    /**
     * Marks an artifact deleted in a new revision.
     */
    void deleteArtifact(Uuid uuid);

    /**
     * Removes an artifact with its history.
     */
    void purgeArtifact(Uuid uuid);
}
