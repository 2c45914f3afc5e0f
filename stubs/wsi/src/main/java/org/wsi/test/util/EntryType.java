/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.util.EntryType.
 */
package org.wsi.test.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of a report entry: "binding", "definitions", "requestMessage", "responseMessage", ...
 */
public final class EntryType {

    private static final Map<String, EntryType> TYPES = new HashMap<String, EntryType>();

    private final String typeName;

    private EntryType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @param typeName the name of the type
     * @return the entry type of that name
     */
    public static synchronized EntryType getEntryType(String typeName) {
        EntryType type = TYPES.get(typeName);
        if (type == null) {
            type = new EntryType(typeName);
            TYPES.put(typeName, type);
        }
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}
