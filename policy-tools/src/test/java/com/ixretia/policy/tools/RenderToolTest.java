/*
 * Checks the HTML that the render tools build from XML validation reports. Each test first runs
 * the validate command in a child JVM inside a temporary folder, then renders the report and reads
 * the written pages back. Exit codes are asserted with the captured standard output as the
 * message, so a failure shows what the tool printed. The checked contract covers page names, the
 * companion _files folder, the PNG charts and the error texts.
 */
package com.ixretia.policy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The render and validate-and-render commands, run as the README starts them, on reports of the
 * validate command and with the shipped default template.
 */
public class RenderToolTest extends ToolTestSupport {

    /**
     * The shared WSDL fails one of the four assertions, yet render exits 0 on its report, unlike
     * validate-and-render below, which exits 1 for the same source.
     */
    @Test
    public void singleReportShowsEveryAssertionAndTheChart() throws Exception {
        write("hello.wsdl", WSDL);
        run(ValidateTool.class, "-t", "xml", "-o", "xml", "WSDL basics", "hello.wsdl");
        run(RenderTool.class, "-i", "xml/hello.xml", "-o", "out");
        assertEquals(output, 0, exitCode);

        String html = read("out/hello.html");
        for (String assertion : new String[] {"operationsDocumented", "wsdlReferences", "encoding", "wsdlDocumented"}) {
            assertTrue(html, html.contains("<td>" + assertion + "</td>"));
        }
        // the source's result and the results of the four assertions
        assertEquals(html, 5, html.split("<td class=\"(NOT_)?COMPLIANT\">").length - 1);
        assertTrue(html, html.contains("Operation sayHello has no documentation.") && html.contains("hello.wsdl, line 4"));
        // The page refers to the chart and the stylesheet through paths relative to itself, inside
        // the hello_files folder beside it.
        assertTrue(html, html.contains("<img src=\"hello_files/hello_chart.png\"") && html.contains("hello_files/report.css"));
        assertPng("out/hello_files/hello_chart.png");
    }

    @Test
    public void reportIsReadInTheEncodingItDeclares() throws Exception {
        write("hello.wsdl", WSDL.replace("sayHello", "sayH\u00e9llo"));
        run(ValidateTool.class, "-t", "xml", "-o", "xml", "WSDL basics", "hello.wsdl");
        // Rewrites the declaration and re-encodes the text, so é becomes the single byte 0xE9.
        // Read as UTF-8 that byte is malformed, so the message below only matches if the declared
        // encoding is honoured.
        String report = read("xml/hello.xml").replace("encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"");
        Files.write(new File(tmp.getRoot(), "xml/hello.xml").toPath(), report.getBytes("ISO-8859-1"));
        run(RenderTool.class, "-i", "xml/hello.xml", "-o", "out");
        assertEquals(output, 0, exitCode);

        String html = read("out/hello.html");
        assertTrue(html, html.contains("Operation sayH\u00e9llo has no documentation."));
    }

    /**
     * Validating a folder with -p writes summary.xml. Rendering it gives a summary page that links
     * to one page per source in summary_files, and those pages, living in that folder, name their
     * charts without a folder prefix.
     */
    @Test
    public void summaryReportLinksOnePagePerSource() throws Exception {
        write("in/a.wsdl", WSDL);
        write("in/b.wsdl", WSDL);
        run(ValidateTool.class, "-t", "xml", "-o", "xml", "-p", "WSDL basics", "-d", "in");
        run(RenderTool.class, "-i", "xml/summary.xml", "-o", "out");
        assertEquals(output, 0, exitCode);

        String html = read("out/summary.html");
        assertTrue(html, html.contains("<a href=\"summary_files/a.html\">a.wsdl</a>")
            && html.contains("<a href=\"summary_files/b.html\">b.wsdl</a>"));
        assertPng("out/summary_files/summary_chart.png");
        String page = read("out/summary_files/b.html");
        assertTrue(page, page.contains("<img src=\"b_chart.png\"") && page.contains("sayHello"));
        assertPng("out/summary_files/b_chart.png");
    }

    @Test
    public void validateAndRenderLeavesOnlyTheHtml() throws Exception {
        write("hello.wsdl", WSDL);
        run(ValidateAndRenderTool.class, "-t", "html", "WSDL basics", "hello.wsdl", "-o", "out");
        // Status 1 comes from the non-compliant source, and the intermediate XML report must not
        // be left in the output folder.
        assertEquals(output, 1, exitCode);

        String[] files = new File(tmp.getRoot(), "out").list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("hello.html", "hello_files"), Arrays.asList(files));
        assertTrue(read("out/hello.html").contains("NOT COMPLIANT"));
        assertPng("out/hello_files/hello_chart.png");
    }

    @Test
    public void existingOutputAndMissingInputAreLocalizedErrors() throws Exception {
        write("hello.wsdl", WSDL);
        // The XML report goes into the same folder the renders write to.
        run(ValidateTool.class, "-t", "xml", "-o", "out", "WSDL basics", "hello.wsdl");
        run(RenderTool.class, "-q", "-i", "out/hello.xml", "-o", "out");
        assertEquals(output, 0, exitCode);

        // Rendering again into the same folder finds hello.html and refuses without --force.
        run(RenderTool.class, "-q", "-i", "out/hello.xml", "-o", "out");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("Error: ") && output.contains("hello.html already exists; use --force to overwrite it."));

        run(RenderTool.class, "-q", "-i", "missing.xml");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("missing.xml does not exist."));
        // A missing input must not leave a page behind.
        assertFalse(new File(tmp.getRoot(), "missing.html").exists());
    }
}
