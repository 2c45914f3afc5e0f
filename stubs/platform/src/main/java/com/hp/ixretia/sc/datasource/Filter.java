/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource).
 */
package com.hp.ixretia.sc.datasource;

import com.hp.ixretia.sc.datasource.filter.CustomFilterDescriptor;
import com.hp.ixretia.sc.datasource.filter.FilterValues;

/**
 * A filter of a search: the artifacts whose property (named by its descriptor) has one of its values.
 */
public class Filter<T> {

    private final CustomFilterDescriptor descriptor;

    private final FilterValues<T> values = new FilterValues<T>();

    public Filter(CustomFilterDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public CustomFilterDescriptor getDescriptor() {
        return descriptor;
    }

    public FilterValues<T> getValues() {
        return values;
    }
}
