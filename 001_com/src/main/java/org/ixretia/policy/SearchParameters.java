package org.ixretia.policy;

import java.util.ArrayList;
import java.util.Collection;

import com.ixretia.policy.store.Constants;

/**
 * Parameters of a store search: the properties to match (the name matches case-insensitively,
 * with <code>*</code> as a wildcard) and the page to return.
 */
public class SearchParameters {

    private final int pageNumber;

    private final int pageSize;

    private final Collection<Property> properties = new ArrayList<Property>();

    /**
     * Constructor of a search without paging.
     */
    public SearchParameters() {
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

    public int getPageSize() {
        return pageSize;
    }

    public Collection<Property> getProperties() {
        return properties;
    }

    public void setNameSearchString(String name) {
        properties.add(new Property(Constants.Element.NAME, name));
    }
}
