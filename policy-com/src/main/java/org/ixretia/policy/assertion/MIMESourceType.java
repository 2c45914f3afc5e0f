/*
 * Describes documents by MIME type, lower-casing the type once so that equality, hashing and the
 * mime(...) expression all ignore case.
 */
package org.ixretia.policy.assertion;

/**
 * Source type of documents with a given MIME type.
 */
public class MIMESourceType extends SourceType {

    private final String mimeType;

    public MIMESourceType(String mimeType) {
        // A null type throws NullPointerException here, and "Text/XML" is kept as "text/xml".
        this.mimeType = mimeType.toLowerCase();
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String toXPointer() {
        return "mime(" + mimeType + ")";
    }

    public boolean equals(Object o) {
        return o instanceof MIMESourceType && mimeType.equals(((MIMESourceType) o).mimeType);
    }

    public int hashCode() {
        return mimeType.hashCode();
    }
}
