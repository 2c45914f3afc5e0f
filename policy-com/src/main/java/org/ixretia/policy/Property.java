package org.ixretia.policy;

import javax.xml.namespace.QName;

/**
 * A named property of a stored document, e.g. its name; also a search criterion.
 */
public class Property {

    private final QName qname;

    private final String value;

    private final String categoryName;

    private final String taxonomyURI;

    /**
     * A plain property has no category or taxonomy, so both of those getters return null.
     */
    public Property(QName qname, String value) {
        this(qname, value, null, null, null);
    }

    /**
     * Creates a category property: a value of a taxonomy.
     *
     * @param qname the name
     * @param value the value
     * @param categoryName the display name of the value
     * @param taxonomyURI the taxonomy
     * @param taxonomyName the display name of the taxonomy, not kept
     */
    public Property(QName qname, String value, String categoryName, String taxonomyURI, String taxonomyName) {
        // taxonomyName is accepted but dropped; only the other four values are kept.
        this.qname = qname;
        this.value = value;
        this.categoryName = categoryName;
        this.taxonomyURI = taxonomyURI;
    }

    public QName getQName() {
        return qname;
    }

    public String getValue() {
        return value;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getTaxonomyURI() {
        return taxonomyURI;
    }
}
