/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.ReportContext.
 */
package org.wsi.test.report;

import org.wsi.test.analyzer.Analyzer;
import org.wsi.test.profile.ProfileAssertions;

/**
 * The heading of a report. The stand-in writes no reports, so it keeps nothing.
 */
public class ReportContext {

    /**
     * @param title the report title
     * @param profileAssertions the test assertion document
     * @param analyzer the analyzer
     */
    public ReportContext(String title, ProfileAssertions profileAssertions, Analyzer analyzer) {
    }
}
