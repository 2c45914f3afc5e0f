/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.report.Entry.
 */
package org.wsi.test.report;

import java.util.Map;

import org.wsi.test.util.EntryType;

/**
 * A checked thing (a WSDL element, a message) and the results of the assertions checked on it.
 */
public interface Entry {

    EntryType getEntryType();

    void setEntryType(EntryType entryType);

    /**
     * @return the checked thing's ID: "{namespace}name" of a WSDL element, the ID of a message
     */
    String getReferenceID();

    void setReferenceID(String referenceID);

    /**
     * @return the checked object, e.g. a MessageEntry
     */
    Object getEntryDetail();

    void setEntryDetail(Object entryDetail);

    /**
     * @return the name of the parent element, or null
     */
    String getParentElementName();

    /**
     * @return the document the thing is in, or null
     */
    EntryContainer getEntryContainer();

    /**
     * @return the results by assertion ID (AssertionResult values)
     */
    Map getAssertionResultList();
}
