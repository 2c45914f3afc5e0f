/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.document.impl.DocumentFactoryImpl.
 */
package org.wsi.test.document.impl;

import org.wsi.test.document.DocumentFactory;
import org.wsi.test.log.Log;
import org.wsi.test.profile.ProfileAssertionsReader;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;
import org.wsi.test.report.impl.ReportImpl;

/**
 * The factory of the stand-in. It has no report writer of its own: callers that write reports supply one.
 */
public class DocumentFactoryImpl extends DocumentFactory {

    public ProfileAssertionsReader newProfileAssertionsReader() {
        return new ProfileAssertionsReader();
    }

    public Report newReport() {
        return new ReportImpl();
    }

    public ReportWriter newReportWriter() {
        throw new UnsupportedOperationException("The WS-I stand-in writes no reports");
    }

    public Log newLog() {
        return new Log();
    }
}
