/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.config.impl.WSDLReferenceImpl.
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.WSDLElement;
import org.wsi.test.analyzer.config.WSDLReference;

/**
 * WSDL reference. The stand-in checks every binding of the referenced document, so it keeps only the
 * document's location.
 */
public class WSDLReferenceImpl implements WSDLReference {

    private String location;

    public void setWSDLElement(WSDLElement wsdlElement) {
    }

    public void setWSDLLocation(String location) {
        this.location = location;
    }

    public String getWSDLLocation() {
        return location;
    }

    public void setServiceLocation(String serviceLocation) {
    }
}
