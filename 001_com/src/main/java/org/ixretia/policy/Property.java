package org.ixretia.policy;

import javax.xml.namespace.QName;

/**
 * A named property of a stored document, e.g. its name; also a search criterion.
 */
public class Property {

    private final QName qname;

    private final String value;

    public Property(QName qname, String value) {
        this.qname = qname;
        this.value = value;
    }

    public QName getQName() {
        return qname;
    }

    public String getValue() {
        return value;
    }
}
