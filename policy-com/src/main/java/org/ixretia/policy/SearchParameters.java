package org.ixretia.policy;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ixretia.policy.store.Constants;

/**
 * Parameters of a store search: the properties to match (the name matches case-insensitively,
 * with <code>*</code> as a wildcard) and the page to return.
 */
public class SearchParameters {

    private int pageNumber;

    private final int pageSize;

    /**
     * Keeps criteria in insertion order. Property does not override equals, so two properties with
     * equal values both stay in the set.
     */
    private final Set<Property> properties = new LinkedHashSet<Property>();

    /**
     * Constructor of a search without paging.
     */
    public SearchParameters() {
        // A negative page size means all results on one page, so the page number is 0.
        this(0, -1);
    }

    /**
     * Constructor
     *
     * @param pageNumber the page to return, from 0
     * @param pageSize the page size, negative for all results
     */
    public SearchParameters(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Only the page number can change, so the same criteria can be used to step through pages.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Set<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public void setNameSearchString(String name) {
        // Adds a criterion and never replaces one; calling this twice gives two name criteria.
        properties.add(new Property(Constants.Element.NAME, name));
    }
}
