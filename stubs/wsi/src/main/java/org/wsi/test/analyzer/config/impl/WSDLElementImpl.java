/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.config.impl.WSDLElementImpl.
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.WSDLElement;

/**
 * WSDL element of a reference. The stand-in checks every binding of the document, so it keeps nothing.
 */
public class WSDLElementImpl implements WSDLElement {

    public void setType(String type) {
    }

    public void setParentElementName(String parentElementName) {
    }

    public void setNamespace(String namespace) {
    }

    public void setName(String name) {
    }
}
