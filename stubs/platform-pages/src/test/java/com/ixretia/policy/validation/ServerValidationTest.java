package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Server validation end to end: the server-validate command and the serverValidate Ant task ask the running
 * platform, the JMS worker validates, the result page shows, cancels and deletes.
 */
public class ServerValidationTest extends PagesTestSupport {

    private static final Pattern RESULT_URI = Pattern.compile("http://\\S+validationExecutionUuid=\\S+");

    private String serverValidate(String user, String password, String policy, String source) throws Exception {
        return run("com.ixretia.policy.tools.ServerValidateTool", "-s", platform.getUri() + "policymgr/",
            "-u", user, "-p", password, policy, source);
    }

    private static String resultUri(String output) {
        Matcher matcher = RESULT_URI.matcher(output);
        assertTrue(output, matcher.find());
        return matcher.group();
    }

    @Test
    public void commandShowsTheFailedAssertion() throws Exception {
        String policy = addPolicy("command");
        String output = serverValidate("admin", "secret", policy, add("command/bad.wsdl", BAD));
        assertEquals(output, 0, exitCode);
        String page = result(resultUri(output));
        assertTrue(page, page.contains("COMPLETE, NOT_COMPLIANT"));
        assertTrue(page, page.contains("error Operations are documented: Operation op has no documentation."));
    }

    @Test
    public void antTaskSetsThePropertyToTheResultPage() throws Exception {
        String policy = addPolicy("ant");
        String source = add("ant/good.wsdl", GOOD);
        File build = tmp.newFile("build.xml");
        Files.write(build.toPath(), ("<project default='t'><taskdef name='serverValidate' classname="
            + "'com.ixretia.policy.tools.ant.ServerValidateTask'/><target name='t'><serverValidate server='"
            + platform.getUri() + "policymgr/' username='admin' password='secret' policy='" + policy + "' uri='"
            + source + "' property='view'/><echo message='view=${view}'/></target></project>")
            .getBytes(StandardCharsets.UTF_8));
        String output = run("org.apache.tools.ant.Main", "-f", build.getPath());
        assertEquals(output, 0, exitCode);
        String page = result(resultUri(output));
        assertTrue(page, page.contains("COMPLETE, COMPLIANT"));
    }

    @Test
    public void refusedRequestsFailTheCommand() throws Exception {
        String policy = addPolicy("refused");
        String source = add("refused/good.wsdl", GOOD);
        String output = serverValidate("admin", "wrong", policy, source);
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("The server refused the validation: Sign in as a user of this server."));
        output = serverValidate("guest", "guest", policy, source);
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("The server refused the validation: User guest is not allowed"));
    }

    @Test
    public void missingPolicyEndsInError() throws Exception {
        String output = serverValidate("admin", "secret", platform.getRestRepositoryUri() + "missing/nope.xml",
            add("missing/good.wsdl", GOOD));
        String page = result(resultUri(output));
        assertTrue(page, page.contains("COMPLETE, ERROR"));
        assertTrue(page, page.contains("missing/nope.xml does not exist"));
        JdbcTemplate db = new JdbcTemplate(platform.getContext().getBean(DataSource.class));
        assertEquals(Integer.valueOf(0), db.queryForObject("SELECT COUNT(*) FROM pm_resources WHERE resource_url LIKE"
            + " '%missing/nope.xml%' AND resource_uuid IS NOT NULL", Integer.class));
    }

    @Test
    public void policyReferencesAreValidatedOrEndInError() throws Exception {
        addPolicy("referenced");
        String referring = add("referenced/referring.xml", "<pm:technicalPolicy name='Referring' xmlns:pm="
            + "'http://ixretia.com/2005/10/soa/policy'><pm:policyReference href='documented.xml'/></pm:technicalPolicy>");
        String page = result(resultUri(serverValidate("admin", "secret", referring, add("referenced/bad.wsdl", BAD))));
        assertTrue(page, page.contains("COMPLETE, NOT_COMPLIANT"));
        assertTrue(page, page.contains("error Operations are documented"));
        String dangling = add("referenced/dangling.xml", "<pm:technicalPolicy name='Dangling' xmlns:pm="
            + "'http://ixretia.com/2005/10/soa/policy'><pm:policyReference href='nope.xml'/></pm:technicalPolicy>");
        page = result(resultUri(serverValidate("admin", "secret", dangling, add("referenced/good.wsdl", GOOD))));
        assertTrue(page, page.contains("COMPLETE, ERROR"));
        assertTrue(page, page.contains("dangling.xml?data&desc&meta references assertions that cannot be resolved"));
    }

    @Test
    public void secondRunIsTheLastAndReusesTheResult() throws Exception {
        String policy = addPolicy("again");
        String source = add("again/bad.wsdl", BAD);
        String first = validate(policy, source);
        String second = validate(policy, source);
        JdbcTemplate db = new JdbcTemplate(platform.getContext().getBean(DataSource.class));
        String last = "SELECT last FROM pm_validationExecution WHERE uuid = ?";
        assertEquals(Boolean.FALSE, db.queryForObject(last, Boolean.class, first));
        assertEquals(Boolean.TRUE, db.queryForObject(last, Boolean.class, second));
        assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM pm_validationResult r JOIN pm_validationExecution e"
            + " ON r.validation_execution_id = e.id WHERE e.uuid = ? AND r.result_id <> r.id", Integer.class, second));
        assertTrue(page("GET", resultPage(second)).contains("error Operations are documented"));
    }

    @Test
    public void resultPageCancelsAndDeletes() throws Exception {
        String uri = resultPage(validate(addPolicy("page"), add("page/good.wsdl", GOOD)));
        assertTrue(page("POST", uri + "&action=cancel").contains("is complete: not cancelled"));
        assertTrue(page("POST", uri + "&action=delete").contains("deleted"));
        page("GET", uri);
        assertEquals(404, status);
        assertTrue(page("POST", uri + "&action=delete").contains("No validation execution"));
        assertEquals(404, status);
    }
}
