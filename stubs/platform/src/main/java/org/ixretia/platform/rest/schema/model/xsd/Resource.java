/*
 * Stand-in for the platform's REST interface (org.ixretia.platform.rest.schema.model.xsd): the rest:resource document.
 */
package org.ixretia.platform.rest.schema.model.xsd;

import org.w3c.dom.Element;

/**
 * A REST resource: metadata, descriptor and data of a document revision, each optional.
 */
public class Resource {

    private String base;

    private String requestURI;

    private String[] metadata;

    private Element descriptor;

    private Element data;

    public void setBase(String base) {
        this.base = base;
    }

    public String getBase() {
        return base;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public void setMetadata(int revision, String revisionTime, String path, String uuid) {
        this.metadata = new String[] {Integer.toString(revision), revisionTime, path, uuid};
    }

    /**
     * @return revision, revisionTime, path and uuid; null when not read
     */
    public String[] getMetadata() {
        return metadata;
    }

    public void setDescriptor(Element descriptor) {
        this.descriptor = descriptor;
    }

    public Element getDescriptor() {
        return descriptor;
    }

    public void setData(Element data) {
        this.data = data;
    }

    public Element getData() {
        return data;
    }
}
