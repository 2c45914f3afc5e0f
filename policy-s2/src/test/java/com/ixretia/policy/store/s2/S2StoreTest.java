/*
 * Runs the HTTP-based stores against RepositoryServer, which is given the temporary folder as its
 * root and a user table for credentials. start writes one assertion definition and one policy
 * referring to it. It starts the server on port 0 and reads the real port to build the base URL
 * and credentials. stop shuts the server down after each test. The tests cover cache revalidation,
 * saving under derived names, search paging, revisions, deletion and the localized store errors.
 */
package com.ixretia.policy.store.s2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import com.ixretia.policy.util.RestException;
import org.hp.ixretia.http.BasicCredentials;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.repository.RepositoryServer;

/**
 * The HTTP stores against the repository stand-in.
 */
public class S2StoreTest {

    /**
     * The leading space lets these declarations follow the name attribute.
     */
    private static final String PM = " xmlns:pm='http://ixretia.com/2005/10/soa/policy' xmlns:b='urn:b'";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RepositoryServer server;

    private String base;

    private CredentialsList creds;

    @Before
    public void start() throws Exception {
        write("assertions/documented.xml", "<pm:assertionDefinition name='WSDL is documented'" + PM
            + "><pm:template><b:documented/></pm:template></pm:assertionDefinition>");
        write("policies/basics.xml", "<pm:technicalPolicy name='Basics'" + PM
            + "><b:documented pm:definition='../assertions/documented.xml'/></pm:technicalPolicy>");
        Properties users = new Properties();
        users.setProperty("admin", "secret");
        // Port 0 lets the system pick a free port; getPort returns the one chosen.
        server = new RepositoryServer(0, tmp.getRoot(), users);
        server.start();
        // The base URL ends with a slash, so document paths are appended directly.
        base = "http://127.0.0.1:" + server.getPort() + "/";
        creds = credentials("secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Parent folders are created, so names with subfolders such as assertions/ can be written.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * The credentials are scoped to the base URL, and the password varies so that a wrong one can
     * be tried.
     */
    private CredentialsList credentials(String password) {
        CredentialsList list = new CredentialsList();
        list.addCredentials(new BasicCredentials(base, "admin", password));
        return list;
    }

    @Test
    public void readOnlyGetRevalidatesTheCachedCopyWithAConditionalGet() throws Exception {
        AssertionStore store = AssertionStore.getInstance(base + "assertions/");
        Assertion first = store.get(base + "assertions/documented.xml", true, creds);
        // The first read is a full fetch, so the server has answered no conditional request yet.
        assertEquals(0, server.getNotModifiedCount());
        // The second read returns the same cached object after the server answered one request
        // with Not Modified.
        assertSame(first, store.get(base + "assertions/documented.xml", true, creds));
        assertEquals(1, server.getNotModifiedCount());
        // S2ResourceStore reads the same URI as a plain resource and exposes the metadata name
        // from its descriptor.
        assertEquals("WSDL is documented",
            S2ResourceStore.get(base + "assertions/documented.xml", 0, creds).getMetadata().getName());
    }

    @Test
    public void saveUpdateSearchRevisionsAndDelete() throws Exception {
        // This base URI has no trailing slash, unlike the policy one below. Saved documents still
        // land under assertions/.
        S2AssertionStoreSpi spi = new S2AssertionStoreSpi();
        spi.setBaseURI(URI.create(base + "assertions"));
        Assertion a = spi.get(base + "assertions/documented.xml", false, creds);

        // With no name given, the name is derived from the metadata name, with spaces turned into
        // underscores: WSDL is documented becomes WSDL_is_documented.
        String created = spi.saveAs(a, null, true, creds);
        assertEquals(base + "assertions/WSDL_is_documented", created);
        // Saving again under the taken name with false gives a new document with the suffix .1.
        String clash = spi.saveAs(a, null, false, creds);
        assertEquals(created + ".1", clash);
        // Saving a read document writes it back under its own URI, raising its revision from 1 to
        // 2.
        assertEquals(created, spi.save(spi.get(created, false, creds), false, creds));
        assertEquals(2, spi.get(created, false, creds).getMetadata().getRevision());

        S2TechnicalPolicyStoreSpi tpSpi = new S2TechnicalPolicyStoreSpi();
        tpSpi.setBaseURI(URI.create(base + "policies/"));
        // The policy named Basics is saved as policies/Basics.
        assertEquals(base + "policies/Basics", tpSpi.saveAs(tpSpi.get(base + "policies/basics.xml", false, creds),
            null, true, creds));

        SearchParameters params = new SearchParameters(1, 2);
        params.setNameSearchString("wsdl IS*");
        SearchResult<Metadata> found = spi.search(params, creds);
        // Three documents carry the name: the original file and the two saved copies. The pattern
        // matched them regardless of case.
        assertEquals(3, found.getTotalItemsCount());
        // Page 1 of the result holds one document, the original file.
        assertEquals(1, found.getPageNumber());
        assertEquals(1, found.getResults().size());
        assertEquals(base + "assertions/documented.xml", found.getResults().get(0).getURI());

        // The revisions of the updated document are the first save and the update, oldest first.
        List<Metadata> revisions = S2ResourceStore.getDocumentRevisions(created, creds);
        assertEquals(2, revisions.size());
        assertEquals(1, revisions.get(0).getRevision());

        // After the delete with false, the revision list of the suffixed document still has one
        // entry.
        spi.delete(clash, false, creds);
        assertEquals(1, S2ResourceStore.getDocumentRevisions(clash, creds).size());
        spi.delete(created, true, creds);
        // Both deleted documents must now fail to load with DOCUMENT_NOT_FOUND.
        for (String uri : new String[] {clash, created}) {
            try {
                spi.get(uri, false, creds);
                fail(uri);
            } catch (S2StoreException e) {
                assertEquals(RestException.Code.DOCUMENT_NOT_FOUND, e.getCode());
            }
        }
    }

    @Test
    public void wrongPasswordAndMissingDocumentAreLocalizedStoreErrors() throws Exception {
        S2AssertionStoreSpi spi = new S2AssertionStoreSpi();
        spi.setBaseURI(URI.create(base + "assertions/"));
        // A wrong password is reported as a StoreException with a localized access-denied message.
        try {
            spi.get(base + "assertions/documented.xml", false, credentials("wrong"));
            fail();
        } catch (StoreException e) {
            assertEquals("Access to " + base + "assertions/documented.xml is denied.", e.getMessage());
        }
        // A missing document gives its own localized message that names the URI.
        try {
            spi.get(base + "assertions/none.xml", true, creds);
            fail();
        } catch (StoreException e) {
            assertEquals("The document " + base + "assertions/none.xml does not exist.", e.getMessage());
        }
    }
}
