/*
 * Stand-in for the maker's HTTP library (org.ixretia.http): a DOM document as the body of a
 * commons-httpclient 3 request.
 */
package org.ixretia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Document;

/**
 * Request body holding a DOM document, serialized in UTF-8 when the entity is created.
 */
public class DOMRequestEntity implements RequestEntity {

    private final byte[] content;

    private final String contentType;

    /**
     * Creates the entity.
     *
     * @param doc the document
     * @param xmlDeclaration whether to write the XML declaration
     * @param contentType the content type of the body
     * @throws XMLException when the document cannot be serialized
     */
    public DOMRequestEntity(Document doc, boolean xmlDeclaration, String contentType) throws XMLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMHelper.serialize(doc, out, false, xmlDeclaration);
        this.content = out.toByteArray();
        this.contentType = contentType;
    }

    public boolean isRepeatable() {
        return true;
    }

    public void writeRequest(OutputStream out) throws IOException {
        out.write(content);
    }

    public long getContentLength() {
        return content.length;
    }

    public String getContentType() {
        return contentType;
    }
}
