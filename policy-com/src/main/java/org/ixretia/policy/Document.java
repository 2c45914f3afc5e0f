package org.ixretia.policy;

import java.util.Date;

/**
 * A document that documents a stored policy or assertion definition: its name, description, URI and type.
 */
public class Document {

    private final String name;

    private final String description;

    private final String uri;

    private final String type;

    private Date revisionTime;

    public Document(String name, String description, String uri, String type) {
        this.name = name;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * Only the revision time can change after construction; the constructor fixes the other
     * fields.
     */
    public void setRevisionTime(Date revisionTime) {
        this.revisionTime = revisionTime;
    }
}
