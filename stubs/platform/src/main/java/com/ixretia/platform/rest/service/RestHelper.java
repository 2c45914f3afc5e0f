/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform.rest.service): this server's documents hold no references to rewrite.
 */
package com.ixretia.platform.rest.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixretia.platform.rest.schema.model.xsd.Resource;
import org.w3c.dom.Document;

import com.ixretia.platform.Meta;

/**
 * Helpers of the REST service.
 */
public final class RestHelper {

    private RestHelper() {
    }

    public static String getRepositoryPathWithSlash() {
        return "repository/";
    }

    public static void resource2Stream(Resource resource, OutputStream out) {
        org.ixretia.platform.rest.RestHelper.resource2Stream(resource, out);
    }

    /**
     * @return the references in the document that are rewritten on reading, null when there are none
     */
    public static List<?> getResourceReferences(Meta meta) {
        return null;
    }

    /**
     * @return the charset parameter of a content type, "" when there is none
     */
    public static String getContentTypeCharset(String contentType) {
        int i = contentType.toLowerCase().indexOf("charset=");
        return i < 0 ? "" : contentType.substring(i + 8).replaceAll("[\\s;\"].*", "");
    }

    /**
     * @return the content type without its parameters
     */
    public static String getMimeType(String contentType) {
        int i = contentType.indexOf(';');
        return (i < 0 ? contentType : contentType.substring(0, i)).trim();
    }

    public static Reader resolveResourceBinary(List<?> references, Reader data, String baseUri, RestRevision revision) {
        return data;
    }

    public static void resolveResourceDOMXPointer(List<?> references, Document data, String baseUri,
                                                  RestRevision revision) {
    }

    /**
     * @return the public and system id of the document type, null when it has none
     */
    public static String[] resolveResorceDOMGetDOCTYPE(List<?> references, String baseUri, RestRevision revision) {
        return null;
    }

    public static java.io.InputStream getDOMStream(DOMSource source, Properties outputProperties)
        throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperties(outputProperties);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(source, new StreamResult(out));
        return new ByteArrayInputStream(out.toByteArray());
    }
}
