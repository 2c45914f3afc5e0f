/*
 * Stand-in for the WS-I Testing Tools class org.wsi.wsdl.WSDLDocument.
 */
package org.wsi.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

/**
 * A WSDL document read from its URL.
 */
public class WSDLDocument {

    private final Definition definitions;

    /**
     * Reads the document.
     *
     * @param url the document URL
     * @throws WSDLException if it cannot be read
     */
    public WSDLDocument(String url) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        definitions = reader.readWSDL(url);
    }

    public Definition getDefinitions() {
        return definitions;
    }
}
