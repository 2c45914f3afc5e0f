/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm).
 */
package com.hp.ixretia.repository.sdm;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactData;

/**
 * Creates property values and artifact data.
 */
public class ValuesFactory {

    public Uuid toUuid(String uuid) {
        return new Uuid(uuid);
    }

    public ArtifactData newArtifactData(InputStream data, String mimeType) {
        try {
            return new ArtifactData(IOUtils.toByteArray(data), mimeType);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
