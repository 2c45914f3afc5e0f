/*
 * Describes XML documents by the qualified name of their root element. Instances are compared and
 * hashed by that QName and written as an XPointer expression.
 */
package org.ixretia.policy.assertion;

import javax.xml.namespace.QName;

/**
 * Source type of XML documents with a given root element.
 */
public class QNameSourceType extends SourceType {

    private final QName qname;

    public QNameSourceType(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public String toXPointer() {
        String ns = qname.getNamespaceURI();
        // With no namespace, root item gives xpointer(/item). With namespace urn:x, prefix ns is
        // bound first, giving xmlns(ns=urn:x)xpointer(/ns:item).
        if (ns == null || ns.length() == 0) {
            return "xpointer(/" + qname.getLocalPart() + ")";
        }
        return "xmlns(ns=" + ns + ")xpointer(/ns:" + qname.getLocalPart() + ")";
    }

    public boolean equals(Object o) {
        return o instanceof QNameSourceType && qname.equals(((QNameSourceType) o).qname);
    }

    public int hashCode() {
        return qname.hashCode();
    }
}
