/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.TestAssertion.
 */
package org.wsi.test.profile;

/**
 * One test assertion of a test assertion document.
 */
public class TestAssertion {

    private final String id;

    private final String failureMessage;

    TestAssertion(String id, String failureMessage) {
        this.id = id;
        this.failureMessage = failureMessage;
    }

    /**
     * @return the assertion ID, e.g. BP2402
     */
    public String getId() {
        return id;
    }

    /**
     * @return what a failure of the assertion means
     */
    public String getFailureMessage() {
        return failureMessage;
    }
}
