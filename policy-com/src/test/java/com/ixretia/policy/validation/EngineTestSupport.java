package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;
import org.ixretia.policy.validation.ValidationListener;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.listeners.OkAssertionItem;
import com.ixretia.policy.validation.listeners.ValidationCacheListener;

/**
 * Base of the engine tests: writes documents, assertion definitions (folder assertions/) and a
 * technical policy (folder policies/) into a temporary folder, reads the policy through the file
 * stores and validates a source with it, as the validate command does.
 */
public abstract class EngineTestSupport {

    /** Prefixes pm, v (validation dialects) and ex (templates of the test definitions). */
    protected static final String NS = "xmlns:pm='http://ixretia.com/2005/10/soa/policy'"
        + " xmlns:v='http://ixretia.com/2005/10/soa/policy/validation' xmlns:ex='urn:example'";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a file.
     *
     * @param path path relative to the temporary folder
     * @param content the content, written in UTF-8
     * @return the URI of the file
     */
    protected String file(String path, String content) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // Creates parent folders so nested paths such as "src/ext/X.java" work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // A file: URI, the form the stores and the engine are given.
        return f.toURI().toString();
    }

    /**
     * Writes the assertion definition with template ex:NAME into the assertion store.
     *
     * @param name local name of the template, also the name of the definition
     * @param namespaces further namespace declarations (prefixes of source types and expressions)
     * @param body the pm:validation and pm:message elements
     */
    protected void definition(String name, String namespaces, String body) throws IOException {
        // The ex prefix binds urn:example, so a policy element ex:NAME without pm:definition finds
        // this definition through the template search.
        file("assertions/" + name + ".xml", "<pm:assertionDefinition name='" + name + "' " + NS + " " + namespaces
            + "><pm:template><ex:" + name + "/></pm:template>" + body + "</pm:assertionDefinition>");
    }

    /**
     * Validates a source against a policy made of the given assertions, reporting to a cache listener.
     * No assertion may end with an implementation error.
     */
    protected ValidationCacheListener validate(String sourceURI, String assertions) throws Exception {
        ValidationCacheListener listener = validate(sourceURI, assertions, new ValidationCacheListener());
        // Every error item must be a failure; an item whose getFailed() is false is an
        // implementation error and is reported with its hint and stack trace.
        for (ErrorAssertionItem item : listener.getErrorAssertionItems()) {
            assertTrue(item.getErrorHint() + "\n" + item.getErrorStacktrace(), item.getFailed());
        }
        return listener;
    }

    /**
     * Validates a source against a policy made of the given assertions.
     *
     * @param sourceURI the source
     * @param assertions the assertion elements of the policy
     * @param listener the listener
     * @return the listener
     */
    protected <L extends ValidationListener> L validate(String sourceURI, String assertions, L listener)
        throws Exception {
        // Rewritten on each call, so one test may validate several times with different
        // assertions.
        String policyURI = file("policies/tp.xml", "<pm:technicalPolicy name='tp' " + NS + ">" + assertions
            + "</pm:technicalPolicy>");
        // The store's base is the policies folder, the directory of the policy URI.
        TechnicalPolicyStore tpStore = TechnicalPolicyStore.getInstance(policyURI);
        TechnicalPolicy tp = tpStore.get(policyURI, true, null);
        AssertionStore assertionStore = AssertionStore.getInstance(new File(tmp.getRoot(), "assertions").toURI().toString());
        // Every assertion needs a definition written beforehand; any unresolved URI or template
        // name fails here.
        assertEquals(Collections.emptyList(), tp.resolve(assertionStore, tpStore, null, true));

        ValidationContextImpl context = new ValidationContextImpl(null, new ResourceLocatorImpl(null, null, true));
        ValidationEngine.validate(sourceURI, new TechnicalPolicy[] {tp}, context, listener);
        return listener;
    }

    /**
     * @return the failures reported for the assertion with the given pm:id
     */
    protected static List<ErrorAssertionItem> failures(ValidationCacheListener listener, String id) {
        List<ErrorAssertionItem> list = new ArrayList<ErrorAssertionItem>();
        for (ErrorAssertionItem item : listener.getErrorAssertionItems()) {
            // Compared with pm:id, or with the 1-based position for an assertion that has none.
            if (item.getAssertionID().equals(id)) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * @return how many times the assertion with the given pm:id held
     */
    protected static int passes(ValidationCacheListener listener, String id) {
        int n = 0;
        for (OkAssertionItem item : listener.getOkAssertionItems()) {
            if (item.getAssertionID().equals(id)) {
                n++;
            }
        }
        return n;
    }
}
