package com.ixretia.policy.store;

import java.util.List;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XMLSerializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A repository resource: metadata and XML data, read from a rest:resource element (see {@link Constants})
 * or made for saving from metadata and an object that writes the data.
 */
public class Resource {

    private final Metadata metadata;

    private Element data;

    private XMLSerializable xmlData;

    /**
     * Creates a resource read from a repository.
     *
     * @param uri the resource URI, without query
     * @param resource the rest:resource element
     * @throws XMLException if the element is no resource with data
     */
    public Resource(String uri, Element resource) throws XMLException {
        // The query-less URI becomes the metadata URI. The data is the first child element of
        // rest:data, and any further children are ignored.
        metadata = new RestMetadata(uri, resource, null);
        List content = DOMHelper.getElements(DOMHelper.getElement(resource, Constants.Element.DATA, true));
        // An empty rest:data element is rejected here rather than leaving data null.
        if (content.isEmpty()) {
            throw new XMLException(new L10n("validation.resource.no-content").arg(uri));
        }
        data = (Element) content.get(0);
    }

    /**
     * Creates a resource for saving.
     *
     * @param metadata the metadata
     * @param data the data
     */
    public Resource(Metadata metadata, XMLSerializable data) {
        // A resource made this way has no data element, so getData returns null for it.
        this.metadata = metadata;
        this.xmlData = data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * @return the data element of a resource that was read
     */
    public Element getData() {
        return data;
    }

    /**
     * Writes the resource for saving: the data document, or with metadata the rest:resource element
     * with the name and description in the descriptor.
     *
     * @param doc an empty document
     * @param withMeta whether to write the rest:resource element
     * @throws XMLException if the data cannot be written
     */
    public void store(Document doc, boolean withMeta) throws XMLException {
        // Only a resource made by the saving constructor can be stored, because only that one sets
        // xmlData. Without metadata, the data becomes the document root, since it is given no
        // parent.
        if (!withMeta) {
            xmlData.serialize(doc, null);
            return;
        }
        Element resource = DOMHelper.createElement(doc, null, Constants.Element.RESOURCE);
        Element descriptor = DOMHelper.createElement(doc, resource, Constants.Element.DESCRIPTOR);
        // The element under the descriptor is named by the metadata's artifact type.
        Element artifact = DOMHelper.createElement(doc, descriptor, metadata.getArtifactType());
        DOMHelper.createTextElement(doc, DOMHelper.createElement(doc, artifact, Constants.Element.NAME_GROUP),
            Constants.Element.NAME, metadata.getName());
        // The name group is always written, but the description group only when there is a
        // description.
        if (metadata.getDescription() != null) {
            DOMHelper.createTextElement(doc, DOMHelper.createElement(doc, artifact, Constants.Element.DESCRIPTION_GROUP),
                Constants.Element.DESCRIPTION, metadata.getDescription());
        }
        // The data goes last, under rest:data, after the descriptor.
        xmlData.serialize(doc, DOMHelper.createElement(doc, resource, Constants.Element.DATA));
    }
}
