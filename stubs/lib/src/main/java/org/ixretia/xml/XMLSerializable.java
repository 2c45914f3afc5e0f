/*
 * Stand-in for the maker's XML library (org.ixretia.xml): an object that writes itself as XML.
 */
package org.ixretia.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object that can be written as an element of a DOM document.
 */
public interface XMLSerializable {

    /**
     * Writes the object as an element of a document.
     *
     * @param doc the document
     * @param parent the parent element, or null to write the document element
     * @throws XMLException when the object cannot be written
     */
    void serialize(Document doc, Element parent) throws XMLException;
}
