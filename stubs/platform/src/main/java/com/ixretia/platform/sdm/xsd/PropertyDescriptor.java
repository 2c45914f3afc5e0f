/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * A property: its URI, element, range, and the artifact type it relates to when it is a relationship.
 */
public class PropertyDescriptor {

    /**
     * The XML schema of a property.
     */
    public static class XmlSchema {

        private final Element element;

        public XmlSchema(Element element) {
            this.element = element;
        }

        public Element getElement() {
            return element;
        }
    }

    private final String uri;

    private final XmlSchema xmlSchema;

    private final Range range;

    private final String relationship;

    public PropertyDescriptor(String uri, Element element, Range range, String relationship) {
        this.uri = uri;
        this.xmlSchema = new XmlSchema(element);
        this.range = range;
        this.relationship = relationship;
    }

    public String getUri() {
        return uri;
    }

    public XmlSchema getXmlSchema() {
        return xmlSchema;
    }

    public Range getRange() {
        return range;
    }

    /**
     * @return the artifact type a relationship points to, null for a property that is none
     */
    public String getRelationship() {
        return relationship;
    }
}
