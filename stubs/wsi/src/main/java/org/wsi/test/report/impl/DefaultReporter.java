/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.impl.DefaultReporter.
 */
package org.wsi.test.report.impl;

import org.wsi.test.report.Entry;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.ReportWriter;

/**
 * Collects the artifacts and entries of a run in a report and hands the finished report to a writer.
 */
public class DefaultReporter {

    private final Report report;

    private final ReportWriter reportWriter;

    /**
     * @param report the report; entries are only kept by a ReportImpl
     * @param reportWriter the writer of the finished report
     */
    public DefaultReporter(Report report, ReportWriter reportWriter) {
        this.report = report;
        this.reportWriter = reportWriter;
    }

    public void startReport() {
    }

    public ReportArtifact createArtifact() {
        return new ReportArtifact();
    }

    public void setCurrentArtifact(ReportArtifact artifact) {
        if (report instanceof ReportImpl) {
            ((ReportImpl) report).addArtifact(artifact);
        }
    }

    /**
     * Adds an entry with its results to the current artifact.
     *
     * @param entry the entry
     */
    public void addEntry(Entry entry) {
        if (report instanceof ReportImpl) {
            ((ReportImpl) report).addEntry(entry);
        }
    }

    public void endCurrentArtifact() {
    }

    public void finishReport() {
        reportWriter.write(report);
    }

    /**
     * Ends the report after an error.
     *
     * @param error the error text
     */
    public void finishReportWithError(String error) {
        reportWriter.write(report);
    }

    public Report getReport() {
        return report;
    }
}
