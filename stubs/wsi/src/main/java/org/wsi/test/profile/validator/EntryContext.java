/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.EntryContext.
 */
package org.wsi.test.profile.validator;

import org.wsi.test.log.MessageEntry;
import org.wsi.test.report.Entry;

/**
 * A message to check, as an entry whose detail is the MessageEntry.
 */
public class EntryContext {

    private final Entry entry;

    /**
     * @param entry the entry of the message
     * @param request the request of the exchange (the stand-in's checks do not need it)
     * @param response the response of the exchange (the stand-in's checks do not need it)
     */
    public EntryContext(Entry entry, MessageEntry request, MessageEntry response) {
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
