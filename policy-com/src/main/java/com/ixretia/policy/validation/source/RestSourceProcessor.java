/*
 * Processes REST resource descriptor documents. It reads the name, path, revision, artifact type
 * and uuid through RestMetadata and copies them onto the source's metadata and revision. For a
 * recognised artifact type, it tags the source with that type and, when source parsers are
 * enabled, queues definitions, UDDI entries, endpoints and services referenced from the artifact's
 * descriptor groups. A data element with exactly one child marks content, which is fetched, given
 * the same metadata and revision, and queued as a validated source. Sources that do not support
 * the resource type return at once.
 */
package com.ixretia.policy.validation.source;

import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.RestMetadata;
import com.ixretia.policy.validation.ValidationConstants;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.validation.NoContentException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Source processor for IxretiaREST documents.
 */
public class RestSourceProcessor implements SourceProcessor {
    private static final Log cat = LogFactory.getLog(RestSourceProcessor.class);

    /**
     * Processes IxretiaREST document.
     * @param source Source resource. Processes only resources that support RESOURCE source type.
     * @param collection Source collection containing sources to be processed.
     * @param context Validation context (profiles, source parsers, resolver).
     * @throws ResourceException on resource related error.
     * @throws XMLException on XML related error.
     * @throws CredentialsException on authentication error.
     */
    public void process(Resource source, SourceCollection collection, ValidationContext context) throws ResourceException, XMLException, CredentialsException {
        if (!source.supportsType(ValidationConstants.SourceType.RESOURCE)) return;

        Set<SourceType> validatedTypes = context.getValidatedSourceTypes();
        String uri = source.getURI();
        cat.debug("Processing "+uri);

        Element re = source.getContentAsXML();
        Metadata meta = new RestMetadata(uri, re, null);
        URI baseURI = meta.getBaseURI();
        String name = meta.getName();
        String path = meta.getPath();
        int revision = meta.getRevision();
        cat.debug("   name: "+name);
        cat.debug("   rev.: "+revision);
        cat.debug("   path: "+path);
        Map<String, Object> smeta = source.getMetadata();
        // Only the name is guarded against null; the path is stored with whatever value it has.
        if (name != null) smeta.put("ResourceName", name);
        smeta.put("ResourcePath", path);
        source.setRevision(revision);

        // obtain artifact and uuid (if present)
        QName artifact = meta.getArtifactType();        
        String uuid = meta.getUuid();

        // Type tagging and reference expansion happen only for recognised artifact types.
        if (!Metadata.ArtifactType.UNKNOWN.equals(artifact)) {
            cat.debug("   art.: "+artifact);
            // check that UDDI source types or ENDPOINT_ARTIFACT type is enabled
            boolean addUDDI = false;
            boolean addEndpoint = false;
            // One pass over the enabled source types: any type whose XPointer declares the UDDI v2
            // or v3 namespace turns on UDDI references, and the endpoint artifact type turns on
            // endpoint references.
            for (SourceType st : validatedTypes) {
                String xptr = st.toXPointer();

                if (xptr.indexOf("xmlns(ns=urn:uddi-org:api_v2)") != -1 ||
                    xptr.indexOf("xmlns(ns=urn:uddi-org:api_v3)" ) != -1) {
                    addUDDI = true;
                    continue;
                }

                if (st.equals(ValidationConstants.SourceType.ENDPOINT_ARTIFACT)) {
                    addEndpoint = true;
                }
            }

            // The descriptor is tagged with its artifact as an additional QName source type.
            source.addType(new QNameSourceType(artifact));
            smeta.put("ArtifactType", artifact);

            if (uuid != null) smeta.put("ResourceUUID", uuid);

            // add possible childs for processing
            Element de = DOMHelper.getElement(re, Constants.Element.DESCRIPTOR, false);
            Element ae = DOMHelper.getElement(de, artifact, true);

            if (context.useSourceParsers()) {
                // Definition and service groups are always queued when parsers are on; UDDI and
                // endpoint groups only when enabled above.
                addGroupReferences(baseURI, ae, Constants.Element.DEFINITION_GROUP, Constants.Element.DEFINITION, collection);
                if (addUDDI) {
                    addGroupReferences(baseURI, ae, Constants.Element.UDDI_DEFINITION_GROUP, Constants.Element.UDDI_DEFINITION, collection);
                }
                if (addEndpoint) {
                    addGroupReferences(baseURI, ae, Constants.Element.ENDPOINT_GROUP, Constants.Element.ENDPOINT, collection);
                }
                addGroupReferences(baseURI, ae, Constants.Element.SERVICE_DEFINITION_GROUP, Constants.Element.SERVICE, collection);
            }
        }

        Element data = DOMHelper.getElement(re, Constants.Element.DATA, false);

        if (data != null) {
            List els = DOMHelper.getElements(data);
            // A data element with one child uses that child; an empty data element, or one with
            // several children, means no content is fetched.
            if (els.size() == 1) {
                // data/a:foo
                data = (Element)els.get(0);
            } else {
                data = null; // data/a:foo, data/b:bar, ... or <data/>
            }
        }

        if (data != null) {
            cat.debug("   has data");
            String contentURI = DOMHelper.getAttribute(data, XMLConstants.Attribute.XML_BASE, false);

            // With no xml:base on the content element, the content URI is derived from the
            // descriptor's own URI.
            if (contentURI == null) {
                contentURI = OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 0);
            }

            try {
                // A NoContentException from the locator means the resource has no content, and
                // processing continues without a content source.
                Resource content = context.getResourceLocator().getResource(contentURI, ResourceRole.VALIDATED_SOURCE);
                Map<String, Object> cmeta = content.getMetadata();
                if (name != null) cmeta.put("ResourceName", name);
                cmeta.put("ResourcePath", path);
                // Unlike the descriptor branch, this copies the artifact type whenever it is
                // non-null, including the UNKNOWN value.
                if (artifact != null) cmeta.put("ArtifactType", artifact);
                if (uuid != null) cmeta.put("ResourceUUID", uuid);
                content.setRevision(revision);
                collection.addSource(contentURI);
            } catch (NoContentException ex) {
                // resource has no content
            }
        }

        cat.debug("-> done");
    }

    /**
     * Queues every property element of the named group under the artifact element that is not
     * marked deleted; a missing group adds nothing. Each xlink:href is required, resolved against
     * the descriptor's base URI, and then rewritten through OldURLHelper.createRestURI before
     * being added.
     */
    private static void addGroupReferences(URI baseURI, Element ae, QName groupQName, QName propertyQName, SourceCollection collection) throws XMLException {
        Element ge = DOMHelper.getElement(ae, groupQName, false);

        if (ge != null) {
            List l = DOMHelper.getElements(ge, propertyQName);
            for (Iterator it = l.iterator(); it.hasNext();) {
                Element pe = (Element)it.next();

                // An absent deleted attribute defaults to false, so only entries explicitly marked
                // deleted are skipped.
                if (DOMHelper.xml2boolean(DOMHelper.getAttribute(pe, Constants.Attribute.DELETED, false), false)) {
                    continue;
                }

                String referenceURI = DOMHelper.getAttribute(pe, XMLConstants.Attribute.XLINK_HREF, true);
                referenceURI = baseURI.resolve(referenceURI).toString();
                referenceURI = OldURLHelper.createRestURI(referenceURI, -1, OldURLHelper.LEAVE_TIMESTAMP, 47);
                cat.debug("   ref: "+referenceURI);

                collection.addSource(referenceURI);
            }
        }
    }
}
