/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource.filter).
 */
package com.hp.ixretia.sc.datasource.filter;

/**
 * One value of a filter.
 */
public class ValueCondition<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
