/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource.filter).
 */
package com.hp.ixretia.sc.datasource.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values of a filter, any of which selects.
 */
public class FilterValues<T> implements Iterable<ValueCondition<T>> {

    private final List<ValueCondition<T>> values = new ArrayList<ValueCondition<T>>();

    public ValueCondition<T> newValue() {
        return new ValueCondition<T>();
    }

    public void add(ValueCondition<T> value) {
        values.add(value);
    }

    public Iterator<ValueCondition<T>> iterator() {
        return values.iterator();
    }
}
