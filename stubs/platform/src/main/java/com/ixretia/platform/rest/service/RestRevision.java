/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform.rest.service).
 */
package com.ixretia.platform.rest.service;

import java.util.Date;

import com.ixretia.platform.RevisionHolder;
import com.ixretia.platform.utils.XMLUtils;

/**
 * The revision that a REST request asks for: a number, a time, or neither for the latest.
 */
public class RestRevision {

    public final Date dateTime;

    public final String dateTimeString;

    public final int number;

    /**
     * @param revision the revision number, null for none
     * @param dateTime the time as xsd:dateTime, null for none
     */
    public RestRevision(String revision, String dateTime) {
        this.number = revision == null ? 0 : Integer.parseInt(revision);
        this.dateTimeString = dateTime;
        this.dateTime = dateTime == null ? null : XMLUtils.stringXMLToDate(dateTime);
    }

    public boolean isSetDatetime() {
        return dateTime != null;
    }

    public boolean isSetNumber() {
        return number != 0;
    }

    public RevisionHolder toRevisionHolder() {
        return new RevisionHolder(number, dateTime);
    }

    public String toString() {
        return (isSetNumber() ? "revision " + number : "") + (isSetDatetime() ? " at " + dateTimeString : "");
    }
}
