/*
 * Document factory that returns WSIReport and the output-discarding WSIReportWriter for reports,
 * leaving its other factory methods as inherited.
 */
package com.ixretia.policy.validation.validator.wsi;

import org.wsi.test.document.impl.DocumentFactoryImpl;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;

public class WSIDocumentFactory extends DocumentFactoryImpl {

    public WSIDocumentFactory() {
    }
    
    public ReportWriter newReportWriter() {
        return new WSIReportWriter();
    }
    
    public Report newReport() {
        return new WSIReport();
    }
}
