package org.ixretia.policy.client.model;

/**
 * Place of a failure in a document.
 */
public interface Location {

    Resource getDocument();

    String getXPointer();

    /**
     * Boxed types, so the line and column can be null.
     */
    Integer getLine();

    Integer getColumn();
}
