/*
 * Stand-in for the platform's REST interface (org.ixretia.platform.rest).
 */
package org.ixretia.platform.rest;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixretia.platform.rest.schema.model.xsd.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Writes and reads REST documents:
 * <pre>
 * &lt;rest:resource xml:base=".."&gt;&lt;rest:metadata revision=".." revisionTime=".." path=".." uuid=".."/&gt;
 *     &lt;rest:descriptor&gt;..&lt;/rest:descriptor&gt;&lt;rest:data&gt;content&lt;/rest:data&gt;&lt;/rest:resource&gt;
 * </pre>
 */
public final class RestHelper {

    private static final String REST_NS = "http://ixretia.com/2005/05/soa/resource";

    private RestHelper() {
    }

    public static void resource2Stream(Resource resource, OutputStream out) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(REST_NS, "rest:resource");
            doc.appendChild(root);
            if (resource.getBase() != null) {
                root.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:base", resource.getBase());
            }
            String[] metadata = resource.getMetadata();
            if (metadata != null) {
                Element meta = (Element) root.appendChild(doc.createElementNS(REST_NS, "rest:metadata"));
                String[] names = {"revision", "revisionTime", "path", "uuid"};
                for (int i = 0; i < names.length; i++) {
                    meta.setAttribute(names[i], metadata[i]);
                }
            }
            append(root, "rest:descriptor", resource.getDescriptor());
            append(root, "rest:data", resource.getData());
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void append(Element root, String name, Element content) {
        if (content != null) {
            Element part = (Element) root.appendChild(root.getOwnerDocument().createElementNS(REST_NS, name));
            part.appendChild(root.getOwnerDocument().importNode(content, true));
        }
    }

    public static Document newDocument(InputStream in) throws SAXException, java.io.IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
