/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.config.impl.AssertionResultsOptionImpl.
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.AssertionResultType;
import org.wsi.test.analyzer.config.AssertionResultsOption;

/**
 * Result options. The stand-in always gives all results with their failure details, so the options are ignored.
 */
public class AssertionResultsOptionImpl implements AssertionResultsOption {

    public void setAssertionResultType(AssertionResultType type) {
    }

    public void setShowAssertionDescription(boolean show) {
    }

    public void setShowFailureDetail(boolean show) {
    }

    public void setShowFailureMessage(boolean show) {
    }

    public void setShowMessageEntry(boolean show) {
    }
}
