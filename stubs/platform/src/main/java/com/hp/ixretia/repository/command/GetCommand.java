/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.command).
 */
package com.hp.ixretia.repository.command;

import java.util.Date;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;

/**
 * Reads a revision of an artifact: a revision number, or the one valid at a time, or the latest.
 */
public class GetCommand {

    private final Uuid uuid;

    private final Integer revision;

    private final Date date;

    public GetCommand(Uuid uuid, ArtifactPartSelector selector, Integer revision, Date date) {
        this.uuid = uuid;
        this.revision = revision;
        this.date = date;
    }

    public GetCommand(Uuid uuid, Integer revision, ArtifactPartSelector selector) {
        this(uuid, selector, revision, null);
    }

    public GetCommand(Uuid uuid, ArtifactPartSelector selector, Date date) {
        this(uuid, selector, null, date);
    }

    public GetCommand(Uuid uuid, ArtifactPartSelector selector) {
        this(uuid, selector, null, null);
    }

    public Uuid getUuid() {
        return uuid;
    }

    /**
     * @return the revision number, null or -1 for any
     */
    public Integer getRevision() {
        return revision;
    }

    /**
     * @return the time the revision must be valid at, null for now
     */
    public Date getDate() {
        return date;
    }
}
