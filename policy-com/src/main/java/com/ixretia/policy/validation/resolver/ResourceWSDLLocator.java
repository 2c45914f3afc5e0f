package com.ixretia.policy.validation.resolver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.wsdl.xml.WSDLLocator;

import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * WSDL4J model resource locator.
 */
public class ResourceWSDLLocator implements WSDLLocator {
    private String wsdlURL;
    private Element element;
    private ResourceEntityResolver entityResolver;
    private String lastImportedURI = null;

    /**
     * Constructor.
     * @param wsdlURL WSDL URL.
     * @param element Root WSDL element for this resource.
     * @param locator Resource locator for accessing imported/included resources.
     */
    public ResourceWSDLLocator(String wsdlURL, Element element, ResourceLocator locator) {
        // Normalized here so the base URI has the same form as import URIs, which are normalized
        // the same way in getImportInputSource.
        this.wsdlURL = wsdlURL == null ? null : URI.create(wsdlURL).normalize().toString();
        this.element = element;
        entityResolver = new ResourceEntityResolver(locator);
    }

    /**
     * Returns input source for WSDL.
     * @return Input source for this resource.
     */
    public InputSource getBaseInputSource() {
        // When the caller already holds the root element, it is serialized back to text and parsed
        // from memory instead of being fetched again through the locator.
        if (element != null) {
            StringWriter writer = new StringWriter();

            // serialize it
            try {
                DOMHelper.serialize(element, writer, false, false);
            } catch (XMLException e) {
                // WSDLLocator methods declare no checked exceptions, so failures here and in
                // getInputSource surface as RuntimeException.
                throw new RuntimeException(e);
            }

            StringReader reader = new StringReader(writer.toString());
            InputSource inputSource = new InputSource(reader);
            // The system id lets the reader resolve relative imports against the WSDL URL.
            inputSource.setSystemId(wsdlURL);
            return inputSource;
        } else {
            return getInputSource(wsdlURL);
        }
    }

    /**
     * Returns base URI for WSDL.
     * @return Base URI.
     */
    public String getBaseURI() {
        return wsdlURL;
    }

    /**
     * Returns input source for resources imported by WSDL.
     * @param parentLocation Base WSDL location.
     * @param importLocation Imported resource URI (relative to WSDL).
     * @return Input source for imported resource.
     */
    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        try {
            URI wsdlUrl;
            if (parentLocation == null) {
                // Without a parent, the import location is used as given. A malformed
                // importLocation makes resolve throw IllegalArgumentException, which is not caught
                // here.
                wsdlUrl = new URI(importLocation);
            } else {
                wsdlUrl = new URI(parentLocation).resolve(importLocation);
            }
            String wsdl = wsdlUrl.normalize().toString();
            InputSource inputSource = getInputSource(wsdl);
            // Assigned only after the fetch succeeds, so a failed import leaves the previous URI
            // in place.
            lastImportedURI = wsdl;
            return inputSource;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns absolute URI of the last imported resource.
     * @return Imported resource URI.
     */
    public String getLatestImportURI() {
        return lastImportedURI;
    }

    private InputSource getInputSource(String wsdlURL) {
        try {
            // Resolution is by system id only; the public id is always null.
            return entityResolver.resolveEntity(null, wsdlURL);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }
}
