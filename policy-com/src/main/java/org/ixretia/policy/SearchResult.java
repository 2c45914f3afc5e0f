package org.ixretia.policy;

import java.util.List;

/**
 * One page of the results of a store search.
 *
 * @param <T> the type of the results
 */
public class SearchResult<T> {

    private final int totalItemsCount;

    private final int pageNumber;

    private final int pageSize;

    private final List<T> results;

    /**
     * The list is kept as passed, so later changes by the caller show through getResults. For
     * example, with 45 matches, page size 20 and page 2 (from 0), the total is 45 and there are 5
     * results.
     */
    public SearchResult(int totalItemsCount, int pageNumber, int pageSize, List<T> results) {
        this.totalItemsCount = totalItemsCount;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.results = results;
    }

    /**
     * @return the number of all matching items, on all pages
     */
    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<T> getResults() {
        return results;
    }
}
