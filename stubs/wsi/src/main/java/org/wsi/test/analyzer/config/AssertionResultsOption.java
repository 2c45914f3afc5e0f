/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.analyzer.config.AssertionResultsOption.
 */
package org.wsi.test.analyzer.config;

/**
 * Which assertion results a report shows, and with what detail.
 */
public interface AssertionResultsOption {

    void setAssertionResultType(AssertionResultType type);

    void setShowAssertionDescription(boolean show);

    void setShowFailureDetail(boolean show);

    void setShowFailureMessage(boolean show);

    void setShowMessageEntry(boolean show);
}
