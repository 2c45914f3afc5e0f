/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm.generated.artifacts).
 */
package com.hp.ixretia.repository.sdm.generated.artifacts;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.propertytypes.Category;

/**
 * A documentation artifact: a document attached to other artifacts.
 */
public class DocumentationArtifact extends ArtifactBase {

    public DocumentationArtifact(ArtifactDescriptor descriptor) {
        super(descriptor);
    }

    public Category getDocumentType() {
        return (Category) getProperty("documentType");
    }
}
