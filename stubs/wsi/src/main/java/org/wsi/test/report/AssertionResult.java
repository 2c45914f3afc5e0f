/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.AssertionResult.
 */
package org.wsi.test.report;

import java.util.List;

import org.wsi.test.profile.TestAssertion;
import org.wsi.test.report.impl.PrereqFailedListImpl;

/**
 * The result of one test assertion on one entry.
 */
public class AssertionResult {

    private final TestAssertion assertion;

    private final String result;

    private final Entry entry;

    private final List failureDetailList;

    private final PrereqFailedListImpl prereqFailedList;

    /**
     * @param assertion the test assertion
     * @param result "passed", "failed", "prereqFailed", "notApplicable" or "missingInput"
     * @param entry the checked entry
     * @param failureDetailList the FailureDetailImpl of a failure, or null
     * @param prereqFailedList the failed prerequisites of a "prereqFailed" result, or null
     */
    public AssertionResult(TestAssertion assertion, String result, Entry entry, List failureDetailList,
                           PrereqFailedListImpl prereqFailedList) {
        this.assertion = assertion;
        this.result = result;
        this.entry = entry;
        this.failureDetailList = failureDetailList;
        this.prereqFailedList = prereqFailedList;
    }

    public TestAssertion getAssertion() {
        return assertion;
    }

    public String getResult() {
        return result;
    }

    public Entry getEntry() {
        return entry;
    }

    public List getFailureDetailList() {
        return failureDetailList;
    }

    public PrereqFailedListImpl getPrereqFailedList() {
        return prereqFailedList;
    }
}
