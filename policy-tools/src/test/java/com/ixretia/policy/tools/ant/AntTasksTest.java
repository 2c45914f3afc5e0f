/*
 * Exercises the Ant tasks by writing a build file with one taskdef per task and a single target.
 * The file is then configured and run in this JVM through Ant's Project API, with the temporary
 * folder as base directory. Most tasks get the shipped configuration through PROPS, and each test
 * adds its tasks beside the three copies of the shared WSDL written before it. Results are checked
 * as files on disk, as project properties, or as BuildException messages.
 */
package com.ixretia.policy.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.ixretia.policy.tools.ToolTestSupport;
import com.sun.net.httpserver.HttpServer;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Test;

/**
 * The Ant tasks, defined as in the README's example build file and run through Ant's Project API,
 * with the shipped local directory.
 */
public class AntTasksTest extends ToolTestSupport {

    /** The configuration attribute every tool task gets. */
    private static final String PROPS = " policyPropsFile='"
        + new File("../local/policy-manager.properties").getAbsolutePath() + "' ";

    /**
     * Pairs of task name and class name in the ant package, read two at a time when the taskdefs
     * are written.
     */
    private static final String[] TASKS = {"validate", "ValidateTask", "validateAndRender", "ValidateAndRenderTask",
        "render", "RenderTask", "httpGet", "HttpGetTask", "formatMessage", "FormatMessageTask"};

    /**
     * Path of the temporary folder. It becomes the project's base directory, so relative file,
     * dir, input and output attributes resolve inside it.
     */
    private String dir;

    @Before
    public void writeSources() throws Exception {
        dir = tmp.getRoot().getPath();
        // Every source holds the WSDL that fails one assertion, so each report below is
        // non-compliant.
        for (String name : new String[] {"hello.wsdl", "in/a.wsdl", "in/b.wsdl"}) {
            write(name, WSDL);
        }
    }

    /** Runs a build file whose only target holds the given tasks. */
    private Project ant(String tasks) throws Exception {
        // The tasks are inserted as raw XML, so their quotes and paths must be valid inside
        // single-quoted attributes. The taskdefs come before the target so every task name
        // resolves, and a failing task surfaces as the BuildException thrown by executeTarget.
        StringBuilder xml = new StringBuilder("<project default='t'>");
        for (int i = 0; i < TASKS.length; i += 2) {
            xml.append("<taskdef name='" + TASKS[i] + "' classname='com.ixretia.policy.tools.ant." + TASKS[i + 1] + "'/>");
        }
        File build = new File(tmp.getRoot(), "build.xml");
        Files.write(build.toPath(), xml.append("<target name='t'>" + tasks + "</target></project>").toString().getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        project.setBasedir(dir); // else the basedir system property that Maven sets
        ProjectHelper.configureProject(project, build);
        project.executeTarget("t");
        return project;
    }

    private List<String> list(String name) {
        // File.list gives null for a missing folder, so a missing output folder ends the test with
        // a NullPointerException at the sort.
        String[] files = new File(tmp.getRoot(), name).list();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** Asserts that the tasks fail with a BuildException whose message holds the given text. */
    private void assertBuildFails(String tasks, String message) throws Exception {
        // fail throws an AssertionError, not a BuildException, so a build that succeeds escapes
        // the catch and fails the test.
        try {
            ant(tasks);
            fail(tasks);
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void validateWritesTxtXmlAndHtmlReports() throws Exception {
        // Three forms of the validate task. The first uses attributes only. The second has nested
        // policies and sources, mixing an absolute uri with a fileset relative to the base
        // directory. The third pairs a policy fileset of every shipped policy with one source.
        ant("<validate" + PROPS + "policy='WSDL basics' file='hello.wsdl' format='txt' output='txt'/>"
            + "<validate" + PROPS + "format='xml' output='xml'>"
            + "<policies><uri value='WSDL basics'/></policies>"
            + "<sources><uri value='" + dir + "/hello.wsdl'/><fileset dir='in' includes='*.wsdl'/></sources></validate>"
            + "<validate" + PROPS + "format='html' output='html'>"
            + "<policies><fileset dir='" + new File("../local/policies").getAbsolutePath() + "' includes='*.xml'/></policies>"
            + "<sources><fileset dir='in' includes='a.wsdl'/></sources></validate>");

        assertTrue(read("txt/hello.txt"), read("txt/hello.txt").contains("NOT COMPLIANT"));
        // Several sources give one report each plus summary.xml, while the single source of the
        // html run gives no summary page.
        assertEquals(Arrays.asList("a.xml", "b.xml", "hello.xml", "summary.xml"), list("xml"));
        assertTrue(read("xml/summary.xml").contains("code=\"NOT COMPLIANT\""));
        assertEquals(Arrays.asList("a.html", "a_files"), list("html"));
        assertTrue(read("html/a.html").contains("Operation sayHello has no documentation."));
    }

    @Test
    public void validateAndRenderAndRenderWriteHtml() throws Exception {
        // validateAndRender in one step, and validate followed by render, must leave the same page
        // and chart layout.
        ant("<validateAndRender" + PROPS + "policy='WSDL basics' file='hello.wsdl' html='true' output='vr'/>"
            + "<validate" + PROPS + "policy='WSDL basics' file='hello.wsdl' format='xml' output='xml'/>"
            + "<render" + PROPS + "input='xml/hello.xml' output='r'/>");

        for (String out : new String[] {"vr", "r"}) {
            assertEquals(Arrays.asList("hello.html", "hello_files"), list(out));
            assertTrue(read(out + "/hello.html").contains("<img src=\"hello_files/hello_chart.png\""));
            assertPng(out + "/hello_files/hello_chart.png");
        }
    }

    @Test
    public void chartAttributesAreValueTemplates() throws Exception {
        // A local directory of its own holds a template named avt, used only by the render task
        // below through its own policyPropsFile.
        write("local/policy-manager.properties", "local.directory=.\n");
        write("local/templates/avt/resources/report.css", "");
        // The chart attributes use value templates in braces, while outDir, resourcesDir and
        // reportName are given as plain text naming the parameters. The width must come out as 2 *
        // 200 = 400 and the height as 200.
        write("local/templates/avt/single.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:chart='java:/com.ixretia.policy.saxon.extension.chart.ChartExtension' extension-element-prefixes='chart'>"
            + "<xsl:param name='reportName'/><xsl:param name='outDir'/><xsl:param name='resourcesDir'/>"
            + "<xsl:template match='/*'><xsl:variable name='size' select='200'/><img><xsl:attribute name='src'>"
            + "<chart:pieChart name='{local-name()}' title='{@code}' width='{2 * $size}' height='{$size}'"
            + " outDir='$outDir' resourcesDir='$resourcesDir' reportName='$reportName'>"
            + "<chart:series label='{@code}' color=\"{if (@code) then 'lime' else 'red'}\" value='1'/>"
            + "</chart:pieChart></xsl:attribute></img></xsl:template></xsl:stylesheet>");
        ant("<validate" + PROPS + "policy='WSDL basics' file='hello.wsdl' format='xml' output='xml'/>"
            + "<render policyPropsFile='" + dir + "/local/policy-manager.properties' input='xml/hello.xml' output='out' template='avt'/>");

        // The name attribute evaluates to the report root's local name, which joined to the report
        // name hello gives hello_validation.png in hello_files.
        BufferedImage chart = ImageIO.read(new File(tmp.getRoot(), "out/hello_files/hello_validation.png"));
        assertEquals(400, chart.getWidth());
        assertEquals(200, chart.getHeight());
        // Looks for an opaque pure green pixel, which the lime slice gives when the color template
        // finds a code attribute on the root.
        boolean lime = false;
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                lime |= chart.getRGB(x, y) == 0xff00ff00;
            }
        }
        assertTrue(lime);
    }

    @Test
    public void httpGetSavesTheBodyWithCredentials() throws Exception {
        final List<String> authorizations = new ArrayList<String>();
        HttpServer server = serve(WSDL, authorizations);
        try {
            // serve demands basic credentials, so the body is only saved if the task sends the
            // username and password.
            ant("<httpGet src='http://127.0.0.1:" + server.getAddress().getPort() + "/hello.wsdl' dest='got.wsdl'"
                + " username='user' password='secret'/>");
        } finally {
            server.stop(0);
        }
        assertEquals(WSDL, read("got.wsdl"));
        assertTrue(authorizations.toString(), authorizations.contains("Basic dXNlcjpzZWNyZXQ="));
    }

    @Test
    public void formatMessageSetsTheProperty() throws Exception {
        // Placeholders pick params by position: {1} is the second value, 2, and {0} the first, 3,
        // which gives 2 of 3 sources.
        Project project = ant("<formatMessage property='m' formatString='{1} of {0} sources'>"
            + "<param value='3'/><param value='2'/></formatMessage>");
        assertEquals("2 of 3 sources", project.getProperty("m"));
    }

    @Test
    public void missingSourceAndInputAreLocalizedBuildErrors() throws Exception {
        assertBuildFails("<validate" + PROPS + "policy='WSDL basics'/>", "validate: a source (file, uri or <sources>) must be set.");
        assertBuildFails("<render" + PROPS + "/>", "The input report must be set.");
    }

    @Test
    public void toolErrorsAreBuildErrorsAndDoNotEndTheJvm() throws Exception {
        // The tool's own errors must reach Ant as a BuildException carrying the tool's message; a
        // task that ended the JVM would stop this test run.
        assertBuildFails("<validate" + PROPS + "policy='No such policy' file='hello.wsdl'/>",
            "Policy No such policy was not found.");
        String validateAndRender = "<validateAndRender" + PROPS + "policy='WSDL basics' file='hello.wsdl' format='html' output='vr'/>";
        // The second identical task finds the hello.html left in vr by the first.
        assertBuildFails(validateAndRender + validateAndRender, "hello.html already exists; use --force to overwrite it.");
    }
}
