/*
 * Stand-in for the platform's XML schema library (org.idoox.xml.schema).
 */
package org.idoox.xml.schema;

/**
 * A document does not match its schema.
 */
public class SchemaException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaException(String message) {
        super(message);
    }
}
