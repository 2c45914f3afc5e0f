/*
 * Stand-in for the WS-I Testing Tools class org.wsi.wsdl.xsd.XMLCatalog.
 */
package org.wsi.wsdl.xsd;

import java.util.HashMap;
import java.util.Map;

/**
 * Catalog of schema locations by namespace. The stand-in validates no schemas, so it only keeps the entries.
 */
public final class XMLCatalog {

    private static final XMLCatalog INSTANCE = new XMLCatalog();

    private final Map<String, String> entries = new HashMap<String, String>();

    private XMLCatalog() {
    }

    public static XMLCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * @param namespace the namespace of a schema
     * @param location the location of the schema
     */
    public synchronized void addEntryToCatalog(String namespace, String location) {
        entries.put(namespace, location);
    }
}
