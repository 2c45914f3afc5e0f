/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.impl.EntryImpl.
 */
package org.wsi.test.report.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.wsi.test.report.Entry;
import org.wsi.test.report.EntryContainer;
import org.wsi.test.util.EntryType;

/**
 * An entry of a report. The stand-in makes no operation entries, so an entry has no parent element.
 */
public class EntryImpl implements Entry {

    private EntryType entryType;

    private String referenceID;

    private Object entryDetail;

    private EntryContainer entryContainer;

    private final Map<String, Object> assertionResults = new LinkedHashMap<String, Object>();

    public EntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    public Object getEntryDetail() {
        return entryDetail;
    }

    public void setEntryDetail(Object entryDetail) {
        this.entryDetail = entryDetail;
    }

    public String getParentElementName() {
        return null;
    }

    public EntryContainer getEntryContainer() {
        return entryContainer;
    }

    public void setEntryContainer(EntryContainer entryContainer) {
        this.entryContainer = entryContainer;
    }

    public Map getAssertionResultList() {
        return assertionResults;
    }
}
