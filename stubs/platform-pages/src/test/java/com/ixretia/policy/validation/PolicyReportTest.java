package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Policy reports through the platform's report page: made by a saved search or an external URI, validated one
 * source at a time.
 */
public class PolicyReportTest extends PagesTestSupport {

    private String reports(String query) throws Exception {
        return page("POST", platform.getUri() + "policyReports?" + query);
    }

    /** Makes a report and validates it; returns the result page. */
    private String validateReport(String query) throws Exception {
        Matcher report = Pattern.compile("Policy report (\\S+)").matcher(reports("action=create&" + query));
        assertTrue(report.find());
        return result(reports("action=validate&report=" + report.group(1)).trim());
    }

    @Test
    public void savedSearchSelectsTheWsdls() throws Exception {
        String policy = uuid(addPolicy("search"));
        add("search/one.wsdl", GOOD.replace("'good'", "'searchOne'"));
        add("search/two.wsdl", GOOD.replace("'good'", "'searchTwo'"));
        add("search/three.wsdl", BAD.replace("'bad'", "'searchThree'"));
        String page = validateReport("name=WSDLs&policy=" + policy + "&artifactType=wsdlArtifact");
        assertTrue(page, page.contains("Source one.wsdl (search/one.wsdl?acl&data&desc&meta): COMPLIANT"));
        assertTrue(page, page.contains("Source two.wsdl (search/two.wsdl?acl&data&desc&meta): COMPLIANT"));
        assertTrue(page, page.contains("Source three.wsdl (search/three.wsdl?acl&data&desc&meta): NOT_COMPLIANT"));
        assertFalse(page, page.contains("documented.xml"));
    }

    @Test
    public void searchWithoutTypesSelectsTheOfferedTypes() throws Exception {
        String policy = uuid(addPolicy("any"));
        reports("action=create&name=Other&policy=" + policy + "&artifactType=wsdlArtifact");
        String page = validateReport("name=Any&policy=" + policy);
        assertTrue(page, page.contains("(any/documented.xml?acl&data&desc&meta)"));
        assertFalse(page, page.contains("(policyReports/"));
        List<String> types = Arrays.asList(page("GET", platform.getUri() + "policyReports").split("\\s+"));
        assertTrue(types.toString(), types.containsAll(Arrays.asList("wsdlArtifact", "xmlSchemaArtifact", "assertionArtifact")));
        assertFalse(types.contains("artifactBase"));
        assertFalse(types.contains("hpsoaPolicyReportArtifact"));
    }

    @Test
    public void externalSourceIsValidated() throws Exception {
        String policy = uuid(addPolicy("external"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = BAD.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/service.wsdl";
            String page = validateReport("name=External&policy=" + policy + "&external=" + uri);
            assertTrue(page, page.contains("COMPLETE, NOT_COMPLIANT"));
            assertTrue(page, page.contains("(" + uri + "): NOT_COMPLIANT"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unknownReportIsRefused() throws Exception {
        assertTrue(reports("action=validate&report=nope").contains("No resource has UUID nope"));
        assertEquals(400, status);
    }
}
