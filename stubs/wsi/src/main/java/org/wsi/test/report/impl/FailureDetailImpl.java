/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.impl.FailureDetailImpl.
 */
package org.wsi.test.report.impl;

/**
 * What exactly made an assertion fail.
 */
public class FailureDetailImpl {

    private final String failureMessage;

    public FailureDetailImpl(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
