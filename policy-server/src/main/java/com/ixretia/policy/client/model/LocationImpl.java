/*
 * Holds where a failure happened: the document plus an XPointer, a line and a column, each set
 * once in the constructor and returned unchanged by its getter. Line and column are boxed
 * Integers, so either may be null.
 */
package com.ixretia.policy.client.model;

import org.ixretia.policy.client.model.Location;
import org.ixretia.policy.client.model.Resource;

/**
 * Place of a failure, read from the database.
 */
public class LocationImpl implements Location {

    private final Resource document;

    private final String xpointer;

    private final Integer line;

    private final Integer column;

    public LocationImpl(Resource document, String xpointer, Integer line, Integer column) {
        this.document = document;
        this.xpointer = xpointer;
        this.line = line;
        this.column = column;
    }

    public Resource getDocument() {
        return document;
    }

    public String getXPointer() {
        return xpointer;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getColumn() {
        return column;
    }
}
