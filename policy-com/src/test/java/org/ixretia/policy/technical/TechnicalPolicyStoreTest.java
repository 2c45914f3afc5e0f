/*
 * Exercises the file-based TechnicalPolicyStore and AssertionStore in a temporary folder. setUp
 * writes assertion definitions a and b, whose templates are ex:a and ex:b, and two policies. Main
 * refers to other and holds an ex:a tied explicitly to definition b, plus a plain ex:a. Other
 * holds ex:b, an undefined ex:c and a reference to a missing file. The tests resolve these,
 * including a reference cycle, and search policies by name.
 */
package org.ixretia.policy.technical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.assertion.AssertionStore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file stores: reading policies, searching them by name, resolving assertion definitions.
 */
public class TechnicalPolicyStoreTest {

    /**
     * The trailing space lets an attribute follow the declarations directly.
     */
    private static final String NS = "xmlns:pm='http://ixretia.com/2005/10/soa/policy' xmlns:ex='urn:ex' ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File policies;

    private TechnicalPolicyStore tpStore;

    private AssertionStore assertionStore;

    @Before
    public void setUp() throws Exception {
        policies = tmp.newFolder("policies");
        File assertions = tmp.newFolder("assertions");
        for (String name : new String[] {"a", "b"}) {
            write(new File(assertions, name + ".xml"), "<pm:assertionDefinition " + NS + "name='" + name + "'>"
                + "<pm:template><ex:" + name + "/></pm:template></pm:assertionDefinition>");
        }
        // The pm:definition attribute is relative to the policy file and names b, although the
        // element is ex:a.
        write(new File(policies, "main.xml"), "<pm:technicalPolicy " + NS + "name='Main policy'>"
            + "<pm:policyReference href='other.xml'/><ex:a pm:definition='../assertions/b.xml'/><ex:a/>"
            + "</pm:technicalPolicy>");
        write(new File(policies, "other.xml"), "<pm:technicalPolicy " + NS + "name='Other policy'>"
            + "<ex:b/><ex:c/><pm:policyReference href='missing.xml'/></pm:technicalPolicy>");
        // Both stores are opened on folder URIs, and policies are then read by file path.
        tpStore = TechnicalPolicyStore.getInstance(policies.toURI().toString());
        assertionStore = AssertionStore.getInstance(assertions.toURI().toString());
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void resolvesByReferenceAndTemplateAndReportsTheRest() throws Exception {
        TechnicalPolicy tp = tpStore.get(new File(policies, "main.xml").getPath(), false, null);
        // Resolution returns what stayed unresolved, in this order: ex:c as {namespace}local, then
        // the URI of the missing referenced policy.
        List<String> unresolved = tp.resolve(assertionStore, tpStore, null, true);

        assertEquals(Arrays.asList("{urn:ex}c", new File(policies, "missing.xml").toURI().toString()), unresolved);
        PolicyAssertion[] own = tp.getAssertions().toArray(new PolicyAssertion[0]);
        // The explicit pm:definition wins over the element name, so the first ex:a gets b; the
        // plain ex:a is matched by template to a.
        assertEquals("b", own[0].getAssertionDefinition().getMetadata().getName());
        assertEquals("a", own[1].getAssertionDefinition().getMetadata().getName());
        TechnicalPolicy other = tp.getAllPolicyReferences(false).get(0).getReferencedPolicy();
        assertNotNull(other.getAssertions().iterator().next().getAssertionDefinition());
        // The true variant also counts nested references: main to other, and other to the missing
        // file.
        assertEquals(2, tp.getAllPolicyReferences(true).size());
    }

    @Test
    public void policiesReferringToEachOtherResolveOnce() throws Exception {
        // Other is rewritten to refer back to main, forming a cycle.
        write(new File(policies, "other.xml"), "<pm:technicalPolicy " + NS + "name='Other policy'>"
            + "<ex:b/><pm:policyReference href='main.xml'/></pm:technicalPolicy>");
        TechnicalPolicy tp = tpStore.get(new File(policies, "main.xml").getPath(), false, null);

        // Nothing is unresolved, and resolution finishes despite the cycle.
        assertEquals(Collections.emptyList(), tp.resolve(assertionStore, tpStore, null, true));
        // Main's two assertions and other's one are each counted once.
        assertEquals(3, tp.getAllAssertions(true).size());
        // The two references are main to other and other back to main.
        assertEquals(2, tp.getAllPolicyReferences(true).size());
    }

    @Test
    public void searchesByNameWithWildcardAndPages() throws Exception {
        SearchParameters params = new SearchParameters(1, 1);
        params.setNameSearchString("* POLICY");
        SearchResult<Metadata> result = tpStore.search(params, null);

        // Both policy names end in policy, matched regardless of case, so the total is 2, while
        // the returned page holds a single result.
        assertEquals(2, result.getTotalItemsCount());
        assertEquals("Other policy", result.getResults().get(0).getName());
    }
}
