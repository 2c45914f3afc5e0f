/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource).
 */
package com.hp.ixretia.sc.datasource;

import java.util.Map;

/**
 * A row of a search result, by column id.
 */
public class ResultRow {

    private final Map<String, Object> values;

    public ResultRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String columnId) {
        return values.get(columnId);
    }
}
