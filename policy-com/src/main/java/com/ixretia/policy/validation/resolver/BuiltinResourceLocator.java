package com.ixretia.policy.validation.resolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Locator of builtin schemas.
 */
public class BuiltinResourceLocator {
    /**
     * Only written in the static block below, so every caller sees the same fixed table.
     */
    private static Map schemas = new HashMap();

    static {
        String base = "resource:/META-INF/Resources/";

        schemas.put("http://www.w3.org/2001/XMLSchema", base+"XMLSchema.xsd");
        schemas.put("http://schemas.xmlsoap.org/wsdl/",      base+"wsdl11.xsd");
        schemas.put("http://schemas.xmlsoap.org/wsdl/soap/", base+"wsdlSoap.xsd");
        schemas.put("http://schemas.xmlsoap.org/soap/envelope/", base+"soapEnvelope.xsd");
        schemas.put("http://schemas.xmlsoap.org/soap/encoding/", base+"soapEncoding.xsd");
        schemas.put("http://www.w3.org/XML/1998/namespace",  base+"xml.xsd");

        schemas.put("http://ixretia.com/mapping/", base+"mapping.xsd");
    }

    /**
     * Returns URI of XML Schema resource for given namespace URI.
     * @param nsURI Namespace URI.
     * @return URI of XML Schema or null.
     */
    public static String getSchemaLocation(String nsURI) {
        // Any namespace not registered above yields null, and callers treat that as "no builtin
        // schema".
        return (String)schemas.get(nsURI);
    }
}
