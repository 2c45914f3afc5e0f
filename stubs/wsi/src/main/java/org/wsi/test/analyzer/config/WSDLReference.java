/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.analyzer.config.WSDLReference.
 */
package org.wsi.test.analyzer.config;

/**
 * Reference to the WSDL element that describes the service under test.
 */
public interface WSDLReference {

    void setWSDLElement(WSDLElement wsdlElement);

    void setWSDLLocation(String location);

    String getWSDLLocation();

    /**
     * @param serviceLocation the endpoint address of the service
     */
    void setServiceLocation(String serviceLocation);
}
