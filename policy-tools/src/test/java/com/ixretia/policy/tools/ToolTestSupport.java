package com.ixretia.policy.tools;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tools as the bin/ commands start them, in a temporary folder and with the shipped local
 * directory; serves files over loopback HTTP with basic authentication.
 */
public abstract class ToolTestSupport {

    /** A WSDL whose operation has no documentation: one assertion of "WSDL basics" fails. */
    protected static final String WSDL = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:tns='urn:hello' xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:hello'>\n"
        + "<wsdl:documentation>Hello</wsdl:documentation>\n"
        + "<wsdl:message name='In'><wsdl:part name='name' type='xs:string'/></wsdl:message>\n"
        + "<wsdl:portType name='Hello'><wsdl:operation name='sayHello'>"
        + "<wsdl:input message='tns:In'/></wsdl:operation></wsdl:portType>\n</wsdl:definitions>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exit status and standard output of the last run. */
    protected int exitCode;

    protected String output;

    /**
     * Starts the tool in a fresh JVM, as the bin/ commands do. It uses this test's classpath, the
     * shipped properties file resolved from the module folder, and the temporary folder as working
     * directory.
     */
    protected void run(Class<?> tool, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dpolicy.manager.properties.file=" + new File("../local/policy-manager.properties").getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), tool.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error goes to the test's console, so output holds standard output only.
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // Standard output is drained before waitFor, because a child that fills the pipe would
        // block and never exit.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        exitCode = process.waitFor();
        output = out.toString("UTF-8");
    }

    /** Writes a file of the temporary folder, with its parent folders. */
    protected void write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The parent is never null here, since the name is resolved under the temporary root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Reads a file of the temporary folder. */
    protected String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }

    /** Asserts that the file of the temporary folder exists and begins with the PNG signature. */
    protected void assertPng(String name) throws Exception {
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), 4);
        assertArrayEquals(name, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    /**
     * Starts a loopback server that asks for basic credentials and then answers every request with the body.
     *
     * @param body the body
     * @param authorizations receives the Authorization header of each request ("null" when absent)
     * @return the started server
     */
    protected static HttpServer serve(final String body, final List<String> authorizations) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(String.valueOf(authorization));
            byte[] bytes = body.getBytes("UTF-8");
            // A request without credentials gets 401 and a Basic challenge, so the client is
            // expected to retry with an Authorization header.
            if (authorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
