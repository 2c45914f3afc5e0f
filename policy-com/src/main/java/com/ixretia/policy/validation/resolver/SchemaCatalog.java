package com.ixretia.policy.validation.resolver;

import com.ixretia.policy.validation.ValidationConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Mapping namespace URIs to schemas.
 */
public class SchemaCatalog {
    private Map catalog;

    /**
     * Constructor, uses underlying HashMap.
     */
    public SchemaCatalog() {
        this(new HashMap());
    }

    /**
     * Constructor,
     * @param catalog External Map implementation.
     */
    public SchemaCatalog(Map catalog) {
        // The given map is kept as is, not copied, so outside changes to it show up in the
        // catalog.
        this.catalog = catalog;
    }

    /**
     * Constructor.
     * @param schemas Array of schemas.
     */
    public SchemaCatalog(Resource[] schemas) {
        // Sized to the array, which must not be null.
        this(new HashMap(schemas.length));
        add(schemas);
    }

    /**
     * Constructor.
     * @param sources Sources to process. Valid XSDs are then used.
     */
    public SchemaCatalog(SourceCollection sources) {
        this();
        // Types are added in this order, and the first schema for a namespace wins, so earlier
        // types take precedence.
        add(sources.getSources(ValidationConstants.SourceType.XSD_1999_SCHEMA));
        add(sources.getSources(ValidationConstants.SourceType.XSD_2000_SCHEMA));
        add(sources.getSources(ValidationConstants.SourceType.XSD_2001_SCHEMA));
    }

    /**
     * Adds schema to the catalog.
     * @param schemas Array of schemas.
     */
    public void add(Resource[] schemas) {
        for (int i = 0; i < schemas.length; i++) {
            add(schemas[i]);
        }
    }

    /**
     * Adds schema to the catalog.
     * @param schema Schema to add.
     */
    public void add(Resource schema) {
        try {
            Element root = schema.getContentAsXML();
            String tns = DOMHelper.getAttribute(root, "targetNamespace", true);
            boolean add = false;
            // A schema counts only if some top-level child is neither annotation nor include.
            // Files holding only those are never registered.
            for (Iterator it = DOMHelper.getElements(root).iterator(); it.hasNext();) {
                Element e = (Element)it.next();
                String n = e.getLocalName();
                if (!n.equals("annotation") && !n.equals("include")) {
                    add = true;
                    break;
                }
            }

            // First registration per target namespace wins, and later schemas with the same
            // namespace are ignored.
            if (add && !catalog.containsKey(tns)) {
                catalog.put(tns, schema);
            }
        } catch (XMLException e) {
            // not a well-formed XML - will fail in later phases
        }
    }

    /**
     * Returns resource for given namespace.
     * @param tns Namespace URI.
     * @return Resource for given namespace URI.
     */
    public Resource resolveSchema(String tns) {
        return (Resource)catalog.get(tns);
    }

    /**
     * Returns Map of registered schemas.
     * @return Map of registered schemas.
     */
    public Map getMapping() {
        // Read-only view over the live map, so later additions remain visible.
        return Collections.unmodifiableMap(catalog);
    }
}
