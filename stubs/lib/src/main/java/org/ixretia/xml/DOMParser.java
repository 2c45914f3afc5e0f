/*
 * Stand-in for the maker's XML library (org.ixretia.xml): a Xerces DOM parser that can report
 * where each element and attribute was found.
 */
package org.ixretia.xml;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Namespace-aware Xerces DOM parser building a fully expanded (not deferred) Xerces DOM.
 * <p>
 * Besides the Xerces properties it accepts {@link #POSITION_LISTENER_PROPERTY}, whose value is a
 * {@link MapPositionListener}: every Element and Attr node built is then reported with the line
 * and column the parser had reached at the end of the element's start tag (attributes get the
 * position of their element).
 */
public class DOMParser extends org.apache.xerces.parsers.DOMParser {

    /** Property receiving the {@link MapPositionListener}. */
    public static final String POSITION_LISTENER_PROPERTY = "http://ixretia.com/dom/properties/position-listener";

    private static final String NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";

    private static final String DEFER_NODE_EXPANSION_FEATURE = "http://apache.org/xml/features/dom/defer-node-expansion";

    private MapPositionListener positionListener;

    private XMLLocator locator;

    /**
     * Creates the parser.
     */
    public DOMParser() {
        super();
        try {
            setFeature(NAMESPACES_FEATURE, true);
            setFeature(DEFER_NODE_EXPANSION_FEATURE, false);
        } catch (SAXException e) {
            throw new IllegalStateException("cannot configure the Xerces DOM parser: " + e.getMessage());
        }
    }

    /**
     * Sets a property; {@link #POSITION_LISTENER_PROPERTY} takes a {@link MapPositionListener}
     * (or null to stop recording), other names go to Xerces.
     *
     * @param name the property name
     * @param value the value
     * @throws SAXNotRecognizedException when the property is unknown
     * @throws SAXNotSupportedException when the value is not accepted
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (POSITION_LISTENER_PROPERTY.equals(name)) {
            if (value != null && !(value instanceof MapPositionListener)) {
                throw new SAXNotSupportedException(name + " needs a " + MapPositionListener.class.getName());
            }
            positionListener = (MapPositionListener) value;
            return;
        }
        super.setProperty(name, value);
    }

    /**
     * Keeps the document locator, then builds the document node.
     */
    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext,
            Augmentations augs) throws XNIException {
        this.locator = locator;
        super.startDocument(locator, encoding, namespaceContext, augs);
    }

    /**
     * Builds the element node, then reports its position and the positions of its attributes.
     */
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        super.startElement(element, attributes, augs);
        Node node = fCurrentNode;
        if (positionListener == null || locator == null || node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Position position = new Position(locator.getLineNumber(), locator.getColumnNumber());
        positionListener.setPosition(node, position);
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            positionListener.setPosition(attrs.item(i), position);
        }
    }
}
