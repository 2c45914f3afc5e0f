/*
 * Fills the inherited Metadata fields from a rest:resource element in three steps. First it sets
 * the URIs, then the revision fields from rest:metadata, then the type, name and description from
 * the first artifact in rest:descriptor. Revision, path and UUID stay unset when rest:metadata is
 * absent. Type, name and description stay unset when the descriptor has no child elements.
 */
package com.ixretia.policy.store;

import java.net.URI;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Metadata read from an IxretiaREST resource document (see {@link Constants}).
 */
public class RestMetadata extends Metadata {

    /**
     * Constructor
     *
     * @param uri the resource URI
     * @param resource the rest:resource element
     * @param baseURI the base URI, or null for the resource's xml:base or else its URI
     * @throws XMLException if the document is malformed
     */
    public RestMetadata(String uri, Element resource, String baseURI) throws XMLException {
        this.uri = uri;
        this.requestURI = uri;
        if (baseURI == null) {
            baseURI = DOMHelper.getAttribute(resource, XMLConstants.Attribute.XML_BASE, false);
        }
        this.baseURI = URI.create(baseURI == null ? uri : baseURI);

        Element meta = DOMHelper.getElement(resource, Constants.Element.METADATA, false);
        if (meta != null) {
            String rev = DOMHelper.getAttribute(meta, Constants.Attribute.REVISION, false);
            String time = DOMHelper.getAttribute(meta, Constants.Attribute.REVISION_TIME, false);
            try {
                // A missing revision gives -1. A non-numeric revision throws
                // NumberFormatException, and a revisionTime the factory cannot parse throws
                // IllegalArgumentException. Both are caught by the IllegalArgumentException
                // handler and rethrown as XMLException.
                this.revision = rev == null ? -1 : Integer.parseInt(rev);
                if (time != null) {
                    this.revisionTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(time)
                        .toGregorianCalendar().getTime();
                }
            } catch (IllegalArgumentException e) {
                throw new XMLException(new L10n("resource.bad-metadata").arg(uri), e);
            } catch (DatatypeConfigurationException e) {
                throw new XMLException(new L10n("resource.bad-metadata").arg(uri), e);
            }
            this.path = DOMHelper.getAttribute(meta, Constants.Attribute.PATH, false);
            this.uuid = DOMHelper.getAttribute(meta, Constants.Attribute.UUID, false);
        }

        List artifacts = DOMHelper.getElements(DOMHelper.getElement(resource, Constants.Element.DESCRIPTOR, false));
        if (!artifacts.isEmpty()) {
            // Only the first child element counts. Its qualified name becomes the artifact type,
            // for example a:businessServiceArtifact.
            Element artifact = (Element) artifacts.get(0);
            this.artifactType = DOMHelper.getElementName(artifact);
            this.name = property(artifact, Constants.Element.NAME_GROUP, Constants.Element.NAME);
            this.description = property(artifact, Constants.Element.DESCRIPTION_GROUP, Constants.Element.DESCRIPTION);
        }
    }

    private static String property(Element artifact, javax.xml.namespace.QName group, javax.xml.namespace.QName name)
        throws XMLException {
        // The property is looked up inside its group element. The result is null when the property
        // element is missing, otherwise its text.
        Element p = DOMHelper.getElement(DOMHelper.getElement(artifact, group, false), name, false);
        return p == null ? null : DOMHelper.getText(p);
    }
}
