/*
 * Stand-in for the maker's XML library (org.ixretia.xml): DOM reading, building and writing helpers.
 */
package org.ixretia.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DocumentImpl;
import org.hp.ixretia.localization.L10n;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for namespace-aware DOM trees (Xerces DOM).
 */
public final class DOMHelper {

    private static final Log log = LogFactory.getLog(DOMHelper.class);

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** The JDK's own XSLTC, chosen explicitly so that Saxon on the class path is not picked. */
    private static final String TRANSFORMER_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    private static final String UTF8 = "UTF-8";

    private static final String LINE_SEPARATOR = "\n";

    private DOMHelper() {
    }

    /**
     * SAX error handler that fails on errors and fatal errors and logs warnings.
     */
    public static class SAXErrorHandler implements ErrorHandler {

        /**
         * Creates the handler.
         */
        public SAXErrorHandler() {
        }

        /**
         * Logs the warning.
         *
         * @param e the warning
         */
        public void warning(SAXParseException e) {
            if (log.isDebugEnabled()) {
                log.debug("XML warning at " + e.getSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber()
                        + ": " + e.getMessage());
            }
        }

        /**
         * Throws the error.
         *
         * @param e the error
         * @throws SAXException always (e)
         */
        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        /**
         * Throws the error.
         *
         * @param e the error
         * @throws SAXException always (e)
         */
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    }

    // ---- parsing and writing ----

    /**
     * Parses an XML document.
     *
     * @param source the document
     * @param entityResolver resolver of external entities, may be null
     * @return the document element
     * @throws XMLException when the document cannot be read or is not well-formed
     */
    public static Element parse(InputSource source, EntityResolver entityResolver) throws XMLException {
        DOMParser parser = new DOMParser();
        if (entityResolver != null) {
            parser.setEntityResolver(entityResolver);
        }
        parser.setErrorHandler(new SAXErrorHandler());
        try {
            parser.parse(source);
        } catch (SAXException e) {
            Exception cause = e.getException() != null ? e.getException() : e;
            throw new XMLException(new L10n("xml.parse-error", source.getSystemId(), cause.getMessage()), cause);
        } catch (IOException e) {
            throw new XMLException(new L10n("xml.parse-error", source.getSystemId(), e.getMessage()), e);
        }
        Element root = parser.getDocument().getDocumentElement();
        if (root == null) {
            throw new XMLException(new L10n("xml.parse-error", source.getSystemId(), "no document element"));
        }
        return root;
    }

    /**
     * Serializes a node to a string (the XML declaration, if wanted, says UTF-8).
     *
     * @param node a Document or Element
     * @param indent whether to indent the output
     * @param xmlDeclaration whether to write the XML declaration
     * @return the XML text
     * @throws XMLException when the node cannot be serialized
     */
    public static String serialize(Node node, boolean indent, boolean xmlDeclaration) throws XMLException {
        StringWriter writer = new StringWriter();
        write(node, writer, UTF8, indent, xmlDeclaration);
        return writer.toString();
    }

    /**
     * Serializes a node to a character stream; the stream is flushed, not closed.
     *
     * @param node a Document or Element
     * @param writer the target
     * @param indent whether to indent the output
     * @param xmlDeclaration whether to write the XML declaration (with the encoding of an
     *        OutputStreamWriter)
     * @throws XMLException when the node cannot be serialized or written
     */
    public static void serialize(Node node, Writer writer, boolean indent, boolean xmlDeclaration)
        throws XMLException
    {
        String encoding = null;
        if (writer instanceof OutputStreamWriter) {
            try {
                encoding = Charset.forName(((OutputStreamWriter) writer).getEncoding()).name();
            } catch (RuntimeException e) {
                encoding = null;
            }
        }
        write(node, writer, encoding, indent, xmlDeclaration);
    }

    /**
     * Serializes a node to a byte stream in UTF-8; the stream is flushed, not closed.
     *
     * @param node a Document or Element
     * @param out the target
     * @param indent whether to indent the output
     * @param xmlDeclaration whether to write the XML declaration
     * @throws XMLException when the node cannot be serialized or written
     */
    public static void serialize(Node node, OutputStream out, boolean indent, boolean xmlDeclaration)
        throws XMLException
    {
        try {
            write(node, new OutputStreamWriter(out, UTF8), UTF8, indent, xmlDeclaration);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Node node, Writer writer, String encoding, boolean indent, boolean xmlDeclaration)
        throws XMLException
    {
        Node source = node;
        if (node instanceof Element && node.getParentNode() instanceof Element) {
            // a part of a tree: carry the namespace declarations of its ancestors
            source = importElement(createEmptyDocument(), null, (Element) node);
        }
        if (indent && hasWhitespaceOnlyText(source)) {
            // the serializer indents; the formatting text of the input would add blank lines
            source = stripWhitespace(source);
        }
        try {
            if (xmlDeclaration) {
                writer.write("<?xml version=\"1.0\"");
                if (encoding != null) {
                    writer.write(" encoding=\"" + encoding + "\"");
                }
                writer.write("?>");
                if (indent) {
                    writer.write(LINE_SEPARATOR);
                }
            }
            Transformer t = TransformerFactory.newInstance(TRANSFORMER_FACTORY, null).newTransformer();
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, encoding == null ? UTF8 : encoding);
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            if (indent) {
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            t.transform(new DOMSource(source), new StreamResult(writer));
            writer.flush();
        } catch (TransformerException e) {
            throw new XMLException(new L10n("xml.serialize-error", e.getMessageAndLocation()), e);
        } catch (IOException e) {
            throw new XMLException(new L10n("xml.serialize-error", e.getMessage()), e);
        }
    }

    private static boolean hasWhitespaceOnlyText(Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
                if (c.getPreviousSibling() != null || c.getNextSibling() != null) {
                    return true;
                }
            } else if (c.getNodeType() == Node.ELEMENT_NODE && hasWhitespaceOnlyText(c)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a copy without the whitespace-only text nodes that sit next to other nodes. */
    private static Node stripWhitespace(Node node) {
        Document doc = createEmptyDocument();
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                    doc.appendChild(doc.importNode(c, true));
                }
            }
            strip(doc);
            return doc;
        }
        Node copy = doc.appendChild(doc.importNode(node, true));
        strip(copy);
        return copy;
    }

    private static void strip(Node node) {
        Node c = node.getFirstChild();
        while (c != null) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0
                    && (c.getPreviousSibling() != null || next != null)) {
                node.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                strip(c);
            }
            c = next;
        }
    }

    // ---- building ----

    /**
     * Creates an empty namespace-aware Xerces document.
     *
     * @return the document
     */
    public static Document createEmptyDocument() {
        return new DocumentImpl();
    }

    /**
     * Creates an element with the name's namespace and prefix (none when the name has none),
     * appends it to the parent (or makes it the document element) and declares its namespace
     * with an xmlns attribute when it is not in scope.
     *
     * @param doc the owner document
     * @param parent the parent, or null to create the document element
     * @param name the element name
     * @return the new element
     */
    public static Element createElement(Document doc, Element parent, QName name) {
        String ns = emptyToNull(name.getNamespaceURI());
        String prefix = ns == null ? "" : nullToEmpty(name.getPrefix());
        String local = name.getLocalPart();
        Element e = doc.createElementNS(ns, prefix.length() == 0 ? local : prefix + ":" + local);
        if (parent != null) {
            parent.appendChild(e);
        } else {
            doc.appendChild(e);
        }
        String inScope = parent == null ? null : lookupNamespace(parent, prefix);
        if (ns == null) {
            if (inScope != null && inScope.length() > 0) {
                e.setAttributeNS(XMLNS_NS, "xmlns", "");
            }
        } else if (!ns.equals(inScope) && !"xml".equals(prefix)) {
            e.setAttributeNS(XMLNS_NS, prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, ns);
        }
        return e;
    }

    /**
     * Creates an element (see {@link #createElement}) holding a text.
     *
     * @param doc the owner document
     * @param parent the parent, or null to create the document element
     * @param name the element name
     * @param text the text, may be null for none
     * @return the new element
     */
    public static Element createTextElement(Document doc, Element parent, QName name, String text) {
        Element e = createElement(doc, parent, name);
        if (text != null) {
            e.appendChild(doc.createTextNode(text));
        }
        return e;
    }

    /**
     * Copies an element (deeply) into a document. The copy also declares the namespaces that were
     * in scope at the original through its ancestors and are not in scope at its new place.
     *
     * @param doc the target document
     * @param parent the new parent, or null to make the copy the document element
     * @param element the element to copy
     * @return the copy
     * @throws XMLException when the copy cannot be placed
     */
    public static Element importElement(Document doc, Element parent, Element element) throws XMLException {
        Element copy;
        try {
            copy = (Element) doc.importNode(element, true);
            if (parent != null) {
                parent.appendChild(copy);
            } else {
                doc.appendChild(copy);
            }
        } catch (DOMException e) {
            throw new XMLException(new L10n("xml.import-error", getElementName(element), e.getMessage()), e);
        }
        Map<String, String> inherited = new LinkedHashMap<String, String>();
        for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            Element a = (Element) n;
            NamedNodeMap attrs = a.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node at = attrs.item(i);
                if (XMLNS_NS.equals(at.getNamespaceURI())) {
                    String p = "xmlns".equals(at.getLocalName()) ? "" : at.getLocalName();
                    if (!inherited.containsKey(p)) {
                        inherited.put(p, at.getNodeValue());
                    }
                }
            }
            String p = nullToEmpty(a.getPrefix());
            if (!inherited.containsKey(p)) {
                inherited.put(p, nullToEmpty(a.getNamespaceURI()));
            }
        }
        for (Map.Entry<String, String> d : inherited.entrySet()) {
            String p = d.getKey();
            String uri = d.getValue();
            if ("xml".equals(p) || (p.length() > 0 && uri.length() == 0)) {
                continue;
            }
            if (copy.getAttributeNodeNS(XMLNS_NS, p.length() == 0 ? "xmlns" : p) != null) {
                continue;
            }
            if (p.length() == 0 && copy.getPrefix() == null) {
                continue; // the copy's own name fixes its default namespace
            }
            String there = parent == null ? null : lookupNamespace(parent, p);
            if (!uri.equals(nullToEmpty(there))) {
                copy.setAttributeNS(XMLNS_NS, p.length() == 0 ? "xmlns" : "xmlns:" + p, uri);
            }
        }
        return copy;
    }

    /**
     * Sets a namespaced attribute, declaring a prefix for its namespace on the element when none
     * is in scope.
     *
     * @param element the element
     * @param name the attribute name; its prefix is used when free
     * @param value the value
     */
    public static void setAttribute(Element element, QName name, String value) {
        String ns = emptyToNull(name.getNamespaceURI());
        if (ns == null) {
            element.setAttributeNS(null, name.getLocalPart(), value);
            return;
        }
        String prefix = declarePrefix(element, ns, name.getPrefix());
        element.setAttributeNS(ns, prefix + ":" + name.getLocalPart(), value);
    }

    /**
     * Returns a QName as {@code prefix:local} text valid at an element, declaring the namespace
     * on the element when needed (with the name's prefix, or an invented {@code nsN}).
     *
     * @param name the name
     * @param context the element where the text is used
     * @return the text
     */
    public static String qname2xml(QName name, Element context) {
        String ns = emptyToNull(name.getNamespaceURI());
        if (ns == null) {
            return name.getLocalPart();
        }
        if (nullToEmpty(name.getPrefix()).length() == 0 && ns.equals(lookupNamespace(context, ""))) {
            return name.getLocalPart();
        }
        return declarePrefix(context, ns, name.getPrefix()) + ":" + name.getLocalPart();
    }

    // ---- reading ----

    /**
     * Returns the name of an element.
     *
     * @param element the element
     * @return its qualified name (namespace "" when it has none)
     */
    public static QName getElementName(Element element) {
        return new QName(nullToEmpty(element.getNamespaceURI()), XPointer.localName(element),
                nullToEmpty(element.getPrefix()));
    }

    /**
     * Returns an unqualified attribute.
     *
     * @param element the element, may be null
     * @param localName the attribute name
     * @param required whether a missing attribute is an error
     * @return the value, or null when missing and not required
     * @throws XMLException when missing and required
     */
    public static String getAttribute(Element element, String localName, boolean required) throws XMLException {
        Attr a = null;
        if (element != null) {
            a = element.getAttributeNodeNS(null, localName);
            if (a == null) {
                a = element.getAttributeNode(localName);
                if (a != null && a.getNamespaceURI() != null) {
                    a = null;
                }
            }
        }
        return value(element, a, localName, required);
    }

    /**
     * Returns an attribute.
     *
     * @param element the element, may be null
     * @param name the attribute name
     * @param required whether a missing attribute is an error
     * @return the value, or null when missing and not required
     * @throws XMLException when missing and required
     */
    public static String getAttribute(Element element, QName name, boolean required) throws XMLException {
        String ns = emptyToNull(name.getNamespaceURI());
        if (ns == null) {
            return getAttribute(element, name.getLocalPart(), required);
        }
        Attr a = element == null ? null : element.getAttributeNodeNS(ns, name.getLocalPart());
        return value(element, a, name.toString(), required);
    }

    private static String value(Element element, Attr a, String name, boolean required) throws XMLException {
        if (a != null) {
            return a.getValue();
        }
        if (required) {
            throw new XMLException(new L10n("xml.missing-attribute", name,
                    element == null ? null : getElementName(element)));
        }
        return null;
    }

    /**
     * Returns the first child element with a name.
     *
     * @param parent the parent, may be null
     * @param name the child name
     * @param required whether a missing child is an error
     * @return the child, or null when missing and not required
     * @throws XMLException when missing and required
     */
    public static Element getElement(Element parent, QName name, boolean required) throws XMLException {
        if (parent != null) {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE && hasName(c, name)) {
                    return (Element) c;
                }
            }
        }
        if (required) {
            throw new XMLException(new L10n("xml.missing-element", name,
                    parent == null ? null : getElementName(parent)));
        }
        return null;
    }

    /**
     * Returns the child elements.
     *
     * @param parent the parent, may be null
     * @return a new modifiable list, empty for a null parent
     */
    public static List<Element> getElements(Element parent) {
        return getElements(parent, null);
    }

    /**
     * Returns the child elements with a name.
     *
     * @param parent the parent, may be null
     * @param name the name, null for all
     * @return a new modifiable list, empty for a null parent
     */
    public static List<Element> getElements(Element parent, QName name) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE && (name == null || hasName(c, name))) {
                    result.add((Element) c);
                }
            }
        }
        return result;
    }

    /**
     * Returns the text content of an element, trimmed.
     *
     * @param element the element, may be null
     * @return the text, null for a null element
     */
    public static String getText(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getTextContent();
        return text == null ? "" : text.trim();
    }

    // ---- values ----

    /**
     * Formats a date as xs:dateTime, in the local time zone with its offset.
     *
     * @param date the date, may be null
     * @return the text, null for null
     */
    public static String date2xml(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
    }

    /**
     * Formats a boolean as xs:boolean.
     *
     * @param value the value
     * @return "true" or "false"
     */
    public static String boolean2xml(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Reads an xs:boolean.
     *
     * @param text the text ("true", "false", "1", "0"), may be null
     * @param defaultValue returned for null or other text
     * @return the value
     */
    public static boolean xml2boolean(String text, boolean defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        String t = text.trim();
        if ("true".equals(t) || "1".equals(t)) {
            return true;
        }
        if ("false".equals(t) || "0".equals(t)) {
            return false;
        }
        return defaultValue;
    }

    // ---- namespaces ----

    private static boolean hasName(Node n, QName name) {
        return nullToEmpty(n.getNamespaceURI()).equals(nullToEmpty(name.getNamespaceURI()))
                && XPointer.localName(n).equals(name.getLocalPart());
    }

    /**
     * Returns the namespace bound to a prefix at an element: by an xmlns attribute of it or an
     * ancestor, or by the name of it or an ancestor (a serializer declares those).
     *
     * @return the URI; null when unbound ("" when the default namespace is undeclared)
     */
    private static String lookupNamespace(Element element, String prefix) {
        if ("xml".equals(prefix)) {
            return XML_NS;
        }
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            Element e = (Element) n;
            Attr a = e.getAttributeNodeNS(XMLNS_NS, prefix.length() == 0 ? "xmlns" : prefix);
            if (a != null) {
                return a.getValue();
            }
            if (prefix.equals(nullToEmpty(e.getPrefix())) && e.getLocalName() != null) {
                return nullToEmpty(e.getNamespaceURI());
            }
        }
        return null;
    }

    /**
     * Returns a non-empty prefix bound to a namespace at an element, declaring one on the element
     * when none is: the preferred prefix when free, else {@code ns1}, {@code ns2}...
     */
    private static String declarePrefix(Element element, String ns, String preferred) {
        if (XML_NS.equals(ns)) {
            return "xml";
        }
        String p = nullToEmpty(preferred);
        if (p.length() > 0 && !"xml".equals(p) && !"xmlns".equals(p)) {
            String bound = lookupNamespace(element, p);
            if (ns.equals(bound)) {
                return p;
            }
            if (bound == null) {
                element.setAttributeNS(XMLNS_NS, "xmlns:" + p, ns);
                return p;
            }
        }
        // an existing prefix for the namespace, if not hidden
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            Element e = (Element) n;
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node at = attrs.item(i);
                if (XMLNS_NS.equals(at.getNamespaceURI()) && !"xmlns".equals(at.getLocalName())
                        && ns.equals(at.getNodeValue()) && ns.equals(lookupNamespace(element, at.getLocalName()))) {
                    return at.getLocalName();
                }
            }
            String ep = e.getPrefix();
            if (ep != null && ns.equals(e.getNamespaceURI()) && ns.equals(lookupNamespace(element, ep))) {
                return ep;
            }
        }
        int i = 1;
        while (lookupNamespace(element, "ns" + i) != null) {
            i++;
        }
        p = "ns" + i;
        element.setAttributeNS(XMLNS_NS, "xmlns:" + p, ns);
        return p;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
