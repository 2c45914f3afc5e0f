/*
 * Stand-in for the platform's persistence library (com.hp.ixretia.persistence.dao.selection).
 */
package com.hp.ixretia.persistence.dao.selection;

/**
 * A page of results: the first one and how many.
 */
public class Pagination {

    private final int firstResult;

    private final int maxResults;

    public Pagination(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
