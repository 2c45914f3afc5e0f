/*
 * Tests ResourceLocatorImpl on its own: the DOM of a local file with source positions, an element
 * chosen by an XPointer fragment, a constructor flag that turns file access off, and HTTP fetches
 * that use Basic credentials. For the HTTP case an embedded server answers 401 when the
 * Authorization header is missing or wrong. With a correct header it answers 200 for /doc.xml and
 * 404 for every other path.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.hp.ixretia.http.BasicCredentials;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceNotFoundException;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.xml.Position;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Fetching sources: local files, XPointer fragments, HTTP with credentials.
 */
public class ResourceLocatorImplTest {

    private static final String DOC = "<?xml version=\"1.0\"?>\n"
        + "<a xmlns=\"urn:x\">\n"
        + "  <b id=\"1\"/>\n"
        + "  <b id=\"2\">\n"
        + "    <c/>\n"
        + "  </b>\n"
        + "</a>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the HTTP test starts a server; stop() runs even when that test fails, which frees the
     * port.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * TemporaryFolder.newFile fails if the name already exists, but each test gets a new folder.
     */
    private String file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    @Test
    public void localFileHasDomWithPositions() throws Exception {
        String uri = file("doc.xml", DOC);
        // The third argument true allows file URIs.
        Resource r = new ResourceLocatorImpl(null, null, true).getResource(uri, ResourceRole.VALIDATED_SOURCE);
        Element a = r.getContentAsXML();
        assertEquals("a", a.getLocalName());
        Element c = (Element) a.getElementsByTagNameNS("urn:x", "c").item(0);
        Position p = r.getPosition(c);
        assertEquals(5, p.getLine());
        assertEquals(9, p.getColumn());
    }

    @Test
    public void xpointerFragmentGivesThatElementWithItsPosition() throws Exception {
        String uri = file("doc.xml", DOC);
        ResourceLocatorImpl locator = new ResourceLocatorImpl(null, null, true);
        // The xmlns() part binds p to urn:x so the xpointer() path can name the namespaced
        // elements; it selects the second b, whose id is 2.
        Resource r = locator.getResource(uri + "#xmlns(p=urn:x)xpointer(/p:a[1]/p:b[2])", ResourceRole.VALIDATED_SOURCE);
        Element b = r.getContentAsXML();
        assertEquals("b", b.getLocalName());
        assertEquals("2", b.getAttribute("id"));
        // The fragment is kept in the metadata without the leading '#'.
        assertEquals("xmlns(p=urn:x)xpointer(/p:a[1]/p:b[2])", r.getMetadata().get(Resource.METADATA_LOCATION_XPOINTER));
        // The selected element keeps its subtree, including c.
        assertEquals(1, b.getElementsByTagNameNS("urn:x", "c").getLength());
    }

    @Test
    public void fileAccessCanBeDisabled() throws Exception {
        String uri = file("doc.xml", DOC);
        try {
            // With file access off, a file URI must raise a ResourceException whose message
            // contains the URI.
            new ResourceLocatorImpl(null, null, false).getResource(uri, ResourceRole.VALIDATED_SOURCE);
            fail();
        } catch (org.ixretia.policy.validation.ResourceException e) {
            assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains(uri));
        }
    }

    @Test
    public void httpWithCredentialsAndNotFound() throws Exception {
        // Port 0 lets the system choose a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + java.util.Base64.getEncoder()
                .encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            // A request without the exact expected Basic header gets 401 with a challenge; an
            // authorised request gets 200 only for /doc.xml and 404 for any other path.
            int status = !expected.equals(auth) ? 401
                : exchange.getRequestURI().getPath().equals("/doc.xml") ? 200 : 404;
            byte[] body = (status == 200 ? DOC : "<error/>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            if (status == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            }
            // The body length is sent as the fixed content length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        CredentialsList credentials = new CredentialsList();
        // The credentials are registered for the server's base URI, which covers both requests.
        credentials.addCredentials(new BasicCredentials(base, "user", "secret"));

        // File access is off here, which shows that HTTP fetching does not depend on that flag.
        Resource r = new ResourceLocatorImpl(credentials, null, false).getResource(base + "doc.xml", ResourceRole.VALIDATED_SOURCE);
        assertEquals("a", r.getContentAsXML().getLocalName());

        try {
            new ResourceLocatorImpl(credentials, null, false).getResource(base + "missing.xml", ResourceRole.VALIDATED_SOURCE);
            fail();
        } catch (ResourceNotFoundException e) {
            // A 404 becomes a ResourceNotFoundException whose message combines the status with the
            // requested URI.
            assertEquals("HTTP 404 Not Found: " + base + "missing.xml", e.getLocalizedMessage());
        }
    }
}
