/*
 * A ReportWriter whose methods all do nothing and whose getDocument returns null, so an analyzer
 * using it produces no written report.
 */
package com.ixretia.policy.validation.validator.wsi;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.wsi.WSIException;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;

/** Report writer that discards all output. */
public class WSIReportWriter implements ReportWriter {

    public WSIReportWriter() {
    }

    public void write(Report report) {
    }

    public void write(Report report, Writer writer) {
    }

    /** 
     *  No document is produced.
     *@return null
     */
    public Document getDocument() {
        // Callers asking for the report document always get null and must not rely on it.
        return null;
    }

    public void setWriter(String documentLocation) throws IOException {
    }

    public void write(Reader reader) throws WSIException {
    }

    public void write(Reader reader, Writer writer) throws WSIException {
    }

    public void close() throws WSIException {
    }

}
