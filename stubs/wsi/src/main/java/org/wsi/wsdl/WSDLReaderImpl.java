/*
 * Stand-in for the WS-I Testing Tools class org.wsi.wsdl.WSDLReaderImpl.
 */
package org.wsi.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;

import org.w3c.dom.Element;

/**
 * WSDL4J reader that reads an already parsed WSDL element and loads its imports through a locator.
 */
public class WSDLReaderImpl extends com.ibm.wsdl.xml.WSDLReaderImpl {

    /**
     * Reads a WSDL document.
     *
     * @param locator the locator of the document's imports; its base URI is the document's URI (may be null)
     * @param element the wsdl:definitions element
     * @return the definition
     * @throws WSDLException if the document is no valid WSDL
     */
    public Definition readWSDL(WSDLLocator locator, Element element) throws WSDLException {
        loc = locator;
        try {
            return readWSDL(locator.getBaseURI(), element);
        } finally {
            loc = null;
        }
    }
}
