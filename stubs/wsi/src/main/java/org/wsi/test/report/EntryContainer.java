/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.EntryContainer.
 */
package org.wsi.test.report;

/**
 * The document that holds an entry.
 */
public class EntryContainer {

    private final String id;

    public EntryContainer(String id) {
        this.id = id;
    }

    /**
     * @return the document URI
     */
    public String getId() {
        return id;
    }
}
