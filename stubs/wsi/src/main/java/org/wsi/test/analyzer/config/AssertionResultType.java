/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.config.AssertionResultType.
 */
package org.wsi.test.analyzer.config;

/**
 * Kind of assertion results a report shows.
 */
public final class AssertionResultType {

    /** All results. */
    public static final AssertionResultType ALL = new AssertionResultType();

    private AssertionResultType() {
    }
}
