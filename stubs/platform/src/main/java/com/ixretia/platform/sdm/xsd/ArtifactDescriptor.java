/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm.xsd).
 */
package com.ixretia.platform.sdm.xsd;

/**
 * An artifact type: its element and its properties.
 */
public class ArtifactDescriptor {

    private final String uri;

    private final Element element;

    private final Properties properties;

    public ArtifactDescriptor(String uri, Element element, Properties properties) {
        this.uri = uri;
        this.element = element;
        this.properties = properties;
    }

    public String getUri() {
        return uri;
    }

    public Element getElement() {
        return element;
    }

    public Properties getProperties() {
        return properties;
    }
}
