/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.structures).
 */
package com.hp.ixretia.repository.structures;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The content of an artifact revision.
 */
public class ArtifactData {

    private final byte[] bytes;

    private final String mimeType;

    public ArtifactData(byte[] bytes, String mimeType) {
        this.bytes = bytes;
        this.mimeType = mimeType;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    public String getMimeType() {
        return mimeType;
    }
}
