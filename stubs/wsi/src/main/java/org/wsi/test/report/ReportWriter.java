/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.report.ReportWriter.
 */
package org.wsi.test.report;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.wsi.WSIException;

/**
 * Writes reports.
 */
public interface ReportWriter {

    void write(Report report);

    void write(Report report, Writer writer);

    Document getDocument();

    void setWriter(String documentLocation) throws IOException;

    void write(Reader reader) throws WSIException;

    void write(Reader reader, Writer writer) throws WSIException;

    void close() throws WSIException;
}
