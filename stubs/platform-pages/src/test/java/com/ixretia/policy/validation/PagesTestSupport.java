package com.ixretia.policy.validation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls the platform's pages over HTTP and runs the tools as the bin/ commands start them; holds a technical
 * policy whose two assertions (WSDL and operations documented) are found by their templates.
 */
public abstract class PagesTestSupport extends PlatformTestSupport {

    protected static final String GOOD = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' name='good'>"
        + "<wsdl:documentation>Good</wsdl:documentation><wsdl:portType name='P'><wsdl:operation name='op'>"
        + "<wsdl:documentation>Op</wsdl:documentation></wsdl:operation></wsdl:portType></wsdl:definitions>";

    protected static final String BAD = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' name='bad'>"
        + "<wsdl:documentation>Bad</wsdl:documentation><wsdl:portType name='P'><wsdl:operation name='op'/>"
        + "</wsdl:portType></wsdl:definitions>";

    /** Status of the last page call. */
    protected int status;

    /** Exit status of the last tool run. */
    protected int exitCode;

    /**
     * Puts the policy and its assertion definitions under a folder of the repository.
     *
     * @return the policy's URI
     */
    protected String addPolicy(String folder) throws IOException {
        for (String name : new String[] {"wsdl-documented.xml", "operations-documented.xml"}) {
            add(folder + "/" + name, new String(Files.readAllBytes(Paths.get("../../local/assertions", name)),
                StandardCharsets.UTF_8));
        }
        return add(folder + "/documented.xml", "<pm:technicalPolicy name='Documented' xmlns:pm="
            + "'http://ixretia.com/2005/10/soa/policy' xmlns:b='http://ixretia.com/2005/10/soa/policy/builtin'>"
            + "<b:wsdlDocumented pm:id='1' pm:severity='1'/><b:operationsDocumented pm:id='2' pm:severity='1'/>"
            + "</pm:technicalPolicy>");
    }

    /** Calls a page as admin. */
    protected String page(String method, String uri) throws IOException {
        return page(method, uri, "admin:secret", null);
    }

    /** Calls a page as a user ("name:password") with a form or an XML document as body (may be null). */
    protected String page(String method, String uri, String user, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            connection.setDoOutput(true);
            if (form.startsWith("<")) {
                connection.setRequestProperty("Content-Type", "text/xml");
            }
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        status = connection.getResponseCode();
        return read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    /** The UUID of the artifact of a REST URI. */
    protected String uuid(String uri) {
        return platform.getRepository().contextRelativeUrl2uuid(uri.substring(platform.getUri().length())).toString();
    }

    /** Asks the remote validation endpoint to validate, waits for the end, and returns the execution's UUID. */
    protected String validate(String policy, String source) throws Exception {
        String record = page("POST", platform.getUri() + "policymgr/", "admin:secret", "policy=" + policy + "&source=" + source);
        Matcher uuid = Pattern.compile("uuid=\"([^\"]+)\"").matcher(record);
        if (!uuid.find()) {
            throw new AssertionError(record);
        }
        result(resultPage(uuid.group(1)));
        return uuid.group(1);
    }

    protected String resultPage(String uuid) {
        return platform.getUri() + "reports/policy/validationResultReport?validationExecutionUuid=" + uuid;
    }

    /** Reads a result page when its execution is no longer running. */
    protected String result(String uri) throws Exception {
        for (int i = 0; i < 300; i++) {
            String page = page("GET", uri);
            if (!page.contains("RUNNING")) {
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("still running: " + uri);
    }

    /** Runs a main class as the bin/ commands do, with the shipped configuration; returns its output. */
    protected String run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dpolicy.manager.properties.file=" + new File("../../local/policy-manager.properties").getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        exitCode = process.waitFor();
        return output;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
