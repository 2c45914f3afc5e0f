/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource).
 */
package com.hp.ixretia.sc.datasource;

/**
 * A page of search results.
 */
public class Paginator {

    private final int first;

    private final int max;

    public Paginator(int first, int max) {
        this.first = first;
        this.max = max;
    }

    public int getFirst() {
        return first;
    }

    public int getMax() {
        return max;
    }
}
