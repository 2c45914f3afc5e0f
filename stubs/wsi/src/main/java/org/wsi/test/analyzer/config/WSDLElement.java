/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.analyzer.config.WSDLElement.
 */
package org.wsi.test.analyzer.config;

/**
 * A named element of a WSDL document: port, binding, portType or message.
 */
public interface WSDLElement {

    /**
     * @param type "port", "binding", "portType" or "message"
     */
    void setType(String type);

    /**
     * @param parentElementName the name of the parent element (the service of a port)
     */
    void setParentElementName(String parentElementName);

    void setNamespace(String namespace);

    void setName(String name);
}
