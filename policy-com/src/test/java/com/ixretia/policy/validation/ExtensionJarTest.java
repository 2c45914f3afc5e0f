/*
 * Checks that a validator packed in a jar under the extensions directory is registered by the
 * extension registry and then run by the engine. Before each test the properties system property
 * is pointed at a fresh properties file that names that directory, and the registry singleton is
 * cleared. It is cleared again after the test, so each build of the registry reads the
 * configuration in force at that time. The test compiles the validator source with the system Java
 * compiler and packs it into a jar with an extension descriptor. It then validates one document
 * whose root matches and one whose root does not.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.validator.SimpleAssertionValidator;

/**
 * A validator in a jar of the extensions directory (configuration key extensions.dir) is registered
 * and run. The validator class is compiled here, so it exists only in the jar.
 */
public class ExtensionJarTest extends EngineTestSupport {

    /**
     * System property that names the properties file read by the configuration; the test replaces
     * it and restores it afterwards.
     */
    private static final String PROPERTIES = "policy.manager.properties.file";

    /**
     * Its dialect is Root in urn:example:ext; it passes when the root element's local name equals
     * the dialect element's text, and otherwise fails with the hint "root NAME" and the root
     * element as the failing node.
     */
    private static final String VALIDATOR = "package ext;\n"
        + "import org.ixretia.policy.technical.PolicyAssertion;\n"
        + "import org.ixretia.policy.validation.*;\n"
        + "import org.w3c.dom.Element;\n"
        + "/** Checks that the root element has the local name given in the definition. */\n"
        + "public class RootValidator extends com.ixretia.policy.validation.validator.SimpleAssertionValidator {\n"
        + "    public javax.xml.namespace.QName getDialect() {\n"
        + "        return new javax.xml.namespace.QName(\"urn:example:ext\", \"Root\");\n"
        + "    }\n"
        + "    protected void validate(ValidationListener l, Resource r, PolicyAssertion a, Element d, ValidationContext c)\n"
        + "            throws Exception {\n"
        + "        Element root = r.getContentAsXML();\n"
        + "        if (root.getLocalName().equals(d.getTextContent())) {\n"
        + "            l.assertionOK(r, a);\n"
        + "        } else {\n"
        + "            l.assertionFailed(r, a, null, new org.ixretia.policy.localization.L10n(\"validation.validator.xquery.hint\")\n"
        + "                .arg(\"root \" + root.getLocalName()), null, root);\n"
        + "        }\n"
        + "    }\n"
        + "}\n";

    /**
     * Null when the property was unset before the test.
     */
    private String savedProperties;

    @Before
    public void setUp() throws Exception {
        savedProperties = System.getProperty(PROPERTIES);
        // The properties file is written to the temporary root, beside the extensions folder that
        // the test creates later.
        System.setProperty(PROPERTIES, new File(URI.create(file("pm.properties", "extensions.dir=extensions\n"
            + "severity.labels=critical,error,warning\nseverity.optional=2\n"))).getPath());
        // An earlier test may already have built the registry from another configuration.
        resetRegistry();
    }

    @After
    public void tearDown() throws Exception {
        // System.setProperty throws NullPointerException for a null value, so an unset property
        // must be cleared instead.
        if (savedProperties == null) {
            System.clearProperty(PROPERTIES);
        } else {
            System.setProperty(PROPERTIES, savedProperties);
        }
        // Keeps this test's extensions jar out of the registry that later tests build.
        resetRegistry();
    }

    /** The registry is a lazy singleton: drop it so that it is built again from the configuration. */
    private static void resetRegistry() throws Exception {
        Field instance = ExtensionRegistry.class.getDeclaredField("instance");
        // setAccessible lets the test write the field regardless of its access level; the null
        // target in set is allowed because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String classPath(Class<?> c) throws Exception {
        // The jar or classes directory that holds the class; it becomes an entry of the compile
        // class path.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    public void validatorOfAnExtensionJarIsRegisteredAndRun() throws Exception {
        File source = new File(URI.create(file("src/ext/RootValidator.java", VALIDATOR)));
        File classes = tmp.newFolder("classes");
        String cp = classPath(SimpleAssertionValidator.class) + File.pathSeparator
            + classPath(org.hp.ixretia.localization.L10n.class);
        // A null stream argument makes the compiler use the standard streams, and 0 means the
        // compilation succeeded; --release 8 produces Java 8 class files.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
            "-cp", cp, "-d", classes.getPath(), source.getPath()));
        File jar = new File(tmp.newFolder("extensions"), "root-validator.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            // The descriptor names the validator class; the class entry's path must match its
            // package, ext.
            out.putNextEntry(new JarEntry("EXTENSION-INF/extension.xml"));
            out.write("<extension><assertion-validator class='ext.RootValidator'/></extension>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("ext/RootValidator.class"));
            out.write(Files.readAllBytes(new File(classes, "ext/RootValidator.class").toPath()));
        } finally {
            // Closing writes the jar's central directory, which must exist before the registry
            // opens the jar.
            out.close();
        }
        // The dialect text is "order", so only documents whose root element is named order pass.
        definition("rooted", "xmlns:x='urn:example:ext'", "<pm:validation><x:Root>order</x:Root></pm:validation>");
        String policy = "<ex:rooted pm:id='1'/>";

        assertEquals(1, passes(validate(file("good.xml", "<order/>\n"), policy), "1"));

        String bad = file("bad.xml", "<?xml version='1.0'?>\n<invoice/>\n");
        ErrorAssertionItem failure = failures(validate(bad, policy), "1").get(0);
        assertEquals("root invoice", failure.getErrorHint());
        assertEquals(Integer.valueOf(2), failure.getErrorLine());
    }
}
