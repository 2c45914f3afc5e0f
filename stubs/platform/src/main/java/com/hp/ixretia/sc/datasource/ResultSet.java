/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource).
 */
package com.hp.ixretia.sc.datasource;

import java.util.List;

/**
 * The rows of a search result.
 */
public class ResultSet {

    private final List<ResultRow> data;

    public ResultSet(List<ResultRow> data) {
        this.data = data;
    }

    public Iterable<ResultRow> getData() {
        return data;
    }
}
