/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.impl.PrereqFailedListImpl.
 */
package org.wsi.test.report.impl;

import java.util.ArrayList;

/**
 * IDs of the prerequisite assertions that failed.
 */
public class PrereqFailedListImpl extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    /**
     * @param nsPrefix the prefix of the report namespace; the stand-in writes unqualified elements
     * @return the list as XML: a prereqFailedList element holding one testAssertionID element per ID
     */
    public String toXMLString(String nsPrefix) {
        StringBuilder xml = new StringBuilder("<prereqFailedList>");
        for (String id : this) {
            xml.append("<testAssertionID>").append(id).append("</testAssertionID>");
        }
        return xml.append("</prereqFailedList>").toString();
    }
}
