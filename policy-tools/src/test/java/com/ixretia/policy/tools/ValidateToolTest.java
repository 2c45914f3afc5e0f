/*
 * Runs the validate command in a child JVM on WSDL files and messages written to a temporary
 * folder, and checks its text and XML reports, its exit status and its localized errors. Policies
 * are named as in the shipped local directory, given as file paths, or fetched from an HTTP
 * repository. Sources come from disk, from folders, or from HTTP servers that demand basic
 * credentials. In these tests exit status 0 goes with a compliant run and 1 with a failed
 * assertion or an error.
 */
package com.ixretia.policy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import stubs.repository.RepositoryServer;

/**
 * The validate command, run as the README starts it, with the shipped local directory.
 */
public class ValidateToolTest extends ToolTestSupport {

    /**
     * Documents both the definitions and its one operation, so every assertion of WSDL basics
     * passes. Lines count from the definitions element, which puts the portType and its operation
     * on the fourth line.
     */
    private static final String GOOD = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:tns='urn:hello' xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:hello'>\n"
        + "<wsdl:documentation>Hello</wsdl:documentation>\n"
        + "<wsdl:message name='In'><wsdl:part name='name' type='xs:string'/></wsdl:message>\n"
        + "<wsdl:portType name='Hello'><wsdl:operation name='sayHello'><wsdl:documentation>Greets</wsdl:documentation>"
        + "<wsdl:input message='tns:In'/></wsdl:operation></wsdl:portType>\n</wsdl:definitions>\n";

    /**
     * Without the operation's documentation, the documentation assertion fails and is reported at
     * the fourth line.
     */
    private static final String BAD = GOOD.replace("<wsdl:documentation>Greets</wsdl:documentation>", "");

    /** A failure line of the text report: the assertion, its source (dropped) and line. */
    private static final String FAILURE_SOURCE = "(?m)^(FAILED [^:]*):.*?(\\(line \\d+\\))?: ";

    private void validate(String... args) throws Exception {
        run(ValidateTool.class, args);
    }

    /** Starts the stand-in repository over a folder for admin:secret. */
    private static RepositoryServer repository(File folder) throws Exception {
        // The credentials are a user-to-password table with one entry. The server is started here,
        // its port is read back with getPort, and callers stop it in a finally block.
        Properties users = new Properties();
        users.setProperty("admin", "secret");
        RepositoryServer server = new RepositoryServer(0, folder, users);
        server.start();
        return server;
    }

    /**
     * The policy can be given as a file path or by its name. The bad run must name the failing
     * assertion, the operation and its line.
     */
    @Test
    public void textReportOfPassingAndFailingWsdl() throws Exception {
        write("good.wsdl", GOOD);
        write("bad.wsdl", BAD);

        validate(new File("../local/policies/wsdl-basics.xml").getAbsolutePath(), "good.wsdl");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("COMPLIANT"));

        validate("WSDL basics", "bad.wsdl");
        assertEquals(output, 1, exitCode);
        assertTrue(output, output.contains("Operations are documented") && output.contains("sayHello has no documentation")
            && output.contains("(line 4)"));
        assertTrue(output, output.contains("NOT COMPLIANT"));
    }

    @Test
    public void wsiValidatorsFromTheExtensionOnTheClasspath() throws Exception {
        // Appends a SOAP binding with an SMTP transport after the portType, on a line of its own,
        // so it sits on the fifth line of the file, where BP2404 is reported.
        write("smtp.wsdl", GOOD.replace("</wsdl:portType>", "</wsdl:portType>\n<wsdl:binding name='B' type='tns:Hello'>"
            + "<soap:binding xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' transport='http://schemas.xmlsoap.org/soap/smtp'/>"
            + "</wsdl:binding>"));

        validate("WS-I Basic Profile 1.1", "smtp.wsdl");
        assertEquals(output, 1, exitCode);
        assertTrue(output, output.contains("FAILED WS-I BP2404") && output.contains("(line 5)"));
    }

    @Test
    public void wsiResponseOfAnRpcOperationBesideAOneWayOne() throws Exception {
        // Adds a request-response operation, get, beside the one-way sayHello and binds both in
        // rpc style with literal bodies.
        write("rpc.wsdl", GOOD.replace("</wsdl:portType>", "<wsdl:operation name='get'><wsdl:input message='tns:In'/>"
            + "<wsdl:output message='tns:In'/></wsdl:operation></wsdl:portType>\n<wsdl:binding name='B' type='tns:Hello'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<wsdl:operation name='sayHello'><wsdl:input><soap:body use='literal' namespace='urn:hello'/></wsdl:input></wsdl:operation>"
            + "<wsdl:operation name='get'><wsdl:input><soap:body use='literal' namespace='urn:hello'/></wsdl:input>"
            + "<wsdl:output><soap:body use='literal' namespace='urn:hello'/></wsdl:output></wsdl:operation></wsdl:binding>"));
        // A message wrapper typed as an HTTP response, whose description points at rpc.wsdl and
        // whose content is a SOAP 1.1 envelope with a get element in the body. Exit 0 means no
        // assertion fails on it.
        write("response.xml", "<msg:message xmlns:msg='http://ixretia.com/2005/10/soa/messaging'"
            + " type='http://ixretia.com/2005/10/soa/messaging/http/response'><msg:description href='rpc.wsdl'/><msg:content>"
            + "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body><h:get xmlns:h='urn:hello'><name>x</name></h:get>"
            + "</e:Body></e:Envelope></msg:content></msg:message>");

        validate("WS-I Basic Profile 1.1", "response.xml");
        assertEquals(output, 0, exitCode);
    }

    @Test
    public void xmlReportsOfADirectoryWithSummary() throws Exception {
        write("in/good.wsdl", GOOD);
        write("in/bad.wsdl", BAD);
        write("in/other.xml", "<a/>");

        // -e '*.wsdl' limits the folder's files to the WSDLs, so other.xml gets no report, while
        // the folder run still adds summary.xml.
        validate("-p", "WSDL basics", "-d", "in", "-e", "*.wsdl", "-t", "xml", "-o", "out");
        assertEquals(output, 1, exitCode);
        String[] reports = new File(tmp.getRoot(), "out").list();
        Arrays.sort(reports);
        assertEquals(Arrays.asList("bad.xml", "good.xml", "summary.xml"), Arrays.asList(reports));
        String summary = read("out/summary.xml");
        assertTrue(summary, summary.contains("xlink:href=\"good.xml\"") && summary.contains("xlink:href=\"bad.xml\""));
        String good = read("out/good.xml");
        assertTrue(good, good.contains("code=\"COMPLIANT\""));
        // Within each report, every id of the form r plus digits must appear only once; Set.add
        // returns false on a repeat, which fails the assertion.
        for (String report : reports) {
            Set<String> ids = new HashSet<String>();
            Matcher id = Pattern.compile(" id=\"(r\\d+)\"").matcher(read("out/" + report));
            while (id.find()) {
                assertTrue(report + " " + id.group(1), ids.add(id.group(1)));
            }
        }
        // The written report must also be renderable, and its page must list the encoding
        // assertion.
        run(RenderTool.class, "-i", "out/good.xml", "-o", "html");
        String page = read("html/good.html");
        assertTrue(page, page.contains("<td>encoding</td>"));
    }

    @Test
    public void sourcesNamedAlikeUpToTheLastDotGetOneReportEach() throws Exception {
        // Report names drop only the last extension, so hello.v1.wsdl gives hello.v1.xml. Cutting
        // at the first dot would give both sources the name hello.xml.
        write("in/hello.v1.wsdl", GOOD);
        write("in/hello.v2.wsdl", BAD);

        validate("-p", "WSDL basics", "-d", "in", "-t", "xml", "-o", "out");
        assertEquals(output, 1, exitCode);
        String[] reports = new File(tmp.getRoot(), "out").list();
        Arrays.sort(reports);
        assertEquals(Arrays.asList("hello.v1.xml", "hello.v2.xml", "summary.xml"), Arrays.asList(reports));
    }

    @Test
    public void errorsAreLocalizedAndExitWithOne() throws Exception {
        write("good.wsdl", GOOD);

        validate("No such policy", "good.wsdl");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("Policy No such policy was not found."));

        validate("WSDL basics", "missing.wsdl");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("Resource not found: missing.wsdl"));

        validate("-t", "pdf", "WSDL basics", "good.wsdl");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("Unknown report format: pdf"));
    }

    @Test
    public void credentialsReachAnHttpSource() throws Exception {
        // serve answers a request without an Authorization header with 401 and a Basic challenge.
        // The source can therefore only be read if the client sends the credentials that -r maps
        // to the server's base URL.
        final List<String> authorizations = new ArrayList<String>();
        HttpServer server = serve(GOOD, authorizations);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            validate("-r", base + "=user:secret", "WSDL basics", base + "hello.wsdl");
        } finally {
            // Stopped in finally, so a failing run does not leave the server bound; the assertions
            // run after it stops.
            server.stop(0);
        }
        assertEquals(output, 0, exitCode);
        // At least one recorded request must carry the expected Basic header.
        assertTrue(authorizations.toString(), authorizations.contains("Basic dXNlcjpzZWNyZXQ="));
    }

    @Test
    public void policyAndAssertionsFromTheRepository() throws Exception {
        write("good.wsdl", GOOD);
        // The repository serves the shipped local directory, so the policy is fetched over HTTP
        // with admin:secret.
        RepositoryServer server = repository(new File("../local"));
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/";
            validate("-r", base + "=admin:secret", base + "policies/wsdl-basics.xml", "good.wsdl");
        } finally {
            server.stop();
        }
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("COMPLIANT"));
    }

    @Test
    public void failingWsdlFromTheRepositoryFailsAsFromTheDisk() throws Exception {
        // The added output refers to tns:Out, which is never declared, so a second assertion fails
        // besides the missing documentation.
        write("wsdl/bad.wsdl", BAD.replace("</wsdl:operation>", "<wsdl:output message='tns:Out'/></wsdl:operation>"));
        validate("WSDL basics", "wsdl/bad.wsdl");
        String fromDisk = output.replaceAll(FAILURE_SOURCE, "$1 $2: ");
        // Serves the temporary folder itself, so base plus wsdl/bad.wsdl is the same file
        // validated from disk above.
        RepositoryServer server = repository(tmp.getRoot());
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/";
            validate("-r", base + "=admin:secret", "WSDL basics", base + "wsdl/bad.wsdl");
        } finally {
            server.stop();
        }
        assertEquals(output, 1, exitCode);
        assertTrue(fromDisk, fromDisk.contains("FAILED Operations are documented (line 4): Operation sayHello")
            && fromDisk.contains("FAILED WSDL references are valid : Message {urn:hello}Out is not defined."));
        assertEquals(fromDisk, output.replaceAll(FAILURE_SOURCE, "$1 $2: "));
    }
}
