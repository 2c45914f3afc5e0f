/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.impl.ReportImpl.
 */
package org.wsi.test.report.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.Entry;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.ReportContext;

/**
 * A report: the artifacts in the order they were checked and the entries of all of them.
 */
public class ReportImpl implements Report {

    /** The entries (Entry). */
    protected List entryList = new ArrayList();

    /** The artifacts (ReportArtifact). */
    protected List artifactList = new ArrayList();

    public void setLocation(String location) {
    }

    public void setReportContext(ReportContext reportContext) {
    }

    public String getSummaryResult() {
        for (Iterator e = entryList.iterator(); e.hasNext();) {
            for (Iterator r = ((Entry) e.next()).getAssertionResultList().values().iterator(); r.hasNext();) {
                if ("failed".equals(((AssertionResult) r.next()).getResult())) {
                    return "failed";
                }
            }
        }
        return "passed";
    }

    void addArtifact(ReportArtifact artifact) {
        artifactList.add(artifact);
    }

    void addEntry(Entry entry) {
        entryList.add(entry);
    }
}
