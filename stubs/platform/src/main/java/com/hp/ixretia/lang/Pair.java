/*
 * Stand-in for the platform's utility library (com.hp.ixretia.lang).
 */
package com.hp.ixretia.lang;

import org.apache.commons.lang.ObjectUtils;

/**
 * Two values, compared by value.
 */
public class Pair<A, B> {

    private final A first;

    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
    }

    public int hashCode() {
        return ObjectUtils.hashCode(first) * 31 + ObjectUtils.hashCode(second);
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
