/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.report.Report.
 */
package org.wsi.test.report;

/**
 * The conformance report of one analyzer run.
 */
public interface Report {

    void setLocation(String location);

    void setReportContext(ReportContext reportContext);

    /**
     * @return "passed" when no assertion failed, else "failed"
     */
    String getSummaryResult();
}
