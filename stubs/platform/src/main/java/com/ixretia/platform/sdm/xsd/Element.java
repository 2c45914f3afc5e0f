/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * The XML element of an artifact type or a property.
 */
public class Element {

    private final String namespace;

    private final String localName;

    public Element(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }
}
