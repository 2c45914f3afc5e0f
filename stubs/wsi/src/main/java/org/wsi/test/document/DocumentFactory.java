/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.document.DocumentFactory.
 */
package org.wsi.test.document;

import org.wsi.WSIException;
import org.wsi.test.document.impl.DocumentFactoryImpl;
import org.wsi.test.log.Log;
import org.wsi.test.profile.ProfileAssertionsReader;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;

/**
 * Creates the documents of the test tools: test assertion documents, reports and message logs.
 */
public abstract class DocumentFactory {

    /**
     * @return the factory
     * @throws WSIException never in the stand-in
     */
    public static DocumentFactory newInstance() throws WSIException {
        return new DocumentFactoryImpl();
    }

    public abstract ProfileAssertionsReader newProfileAssertionsReader();

    public abstract Report newReport();

    public abstract ReportWriter newReportWriter();

    public abstract Log newLog();
}
