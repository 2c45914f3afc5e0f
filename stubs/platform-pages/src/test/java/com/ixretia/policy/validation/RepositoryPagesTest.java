package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.ixretia.policy.Property;
import org.ixretia.policy.StoreException;
import org.junit.Test;

import com.hp.ixretia.policy.AssertionApplicabilityResolverImpl;
import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.RAResourceStore;

/**
 * The repository-backed stores, applicability, applicable source QNames and the assertion search, through the
 * platform's pages.
 */
public class RepositoryPagesTest extends PagesTestSupport {

    private static final String BUILTIN = "http://ixretia.com/2005/10/soa/policy/builtin";

    private String get(String query) throws Exception {
        return page("GET", platform.getUri() + query);
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void storesSaveCopySearchReadAndDelete() throws Exception {
        String policy = addPolicy("stores");
        String saved = page("POST", platform.getUri() + "stores?type=assertions&action=save", "admin:secret",
            new String(Files.readAllBytes(Paths.get("../../local/assertions/utf8-encoding.xml")), StandardCharsets.UTF_8));
        assertTrue(saved, saved.startsWith("Saved as " + platform.getRestRepositoryUri() + "assertions/Document-is-encoded-in-UTF-8"));
        assertTrue(get("stores?type=assertions&template=" + encode("{" + BUILTIN + "}encoding")).contains("assertions/Document-is-encoded-in-UTF-8"));
        String copy = page("POST", platform.getUri() + "stores?type=policies&action=copy&name=Stores+copy&uri=" + policy);
        assertTrue(copy, copy.startsWith("Saved as " + platform.getRestRepositoryUri() + "hpsoaTechnicalPolicies/Stores-copy"));
        String copyUri = copy.substring("Saved as ".length()).trim();
        assertTrue(get("stores?type=policies&name=stores*C?PY").contains("Stores copy " + copyUri + " revision 1"));
        assertTrue(get("stores?type=policies&uuid=" + uuid(copyUri)).startsWith("Stores copy "));
        assertEquals(get("stores?type=policies&name=*&pageSize=1&page=1").trim(),
            get("stores?type=policies&name=*").split("\n")[1].trim());
        page("POST", platform.getUri() + "stores?type=policies&action=delete&uri=" + copyUri);
        assertFalse(get("stores?type=policies&name=Stores*").contains("Stores copy"));
        try {
            platform.getContext().getBean(RAResourceStore.class)
                .getDocumentRevisions(platform.getRestRepositoryUri() + "stores/nope.xml");
            fail("revisions of a missing document");
        } catch (StoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("stores/nope.xml"));
        }
    }

    @Test
    public void applicabilityAndApplicableQNames() throws Exception {
        String policy = uuid(addPolicy("applicability"));
        String assertion = uuid(platform.getRestRepositoryUri() + "applicability/wsdl-documented.xml");
        assertEquals("Assertion applies to: [definitions]", get("applicability?assertion=" + assertion).trim());
        assertEquals("Policy applies to: [definitions]", get("applicability?policy=" + policy).trim());
        page("POST", platform.getUri() + "applicableQNames?artifactType=xmlSchemaArtifact&qname="
            + encode("{http://www.w3.org/2001/XMLSchema}schema"));
        assertEquals("Applicable source QNames of xmlSchemaArtifact: [{http://www.w3.org/2001/XMLSchema}schema]",
            get("applicableQNames?artifactType=xmlSchemaArtifact").trim());
        assertTrue(get("applicability?artifactType=definitions").contains("Documented"));
        String page = get("applicability?artifactType=documentArtifact");
        assertTrue(page, page.contains("Applicable policies: []"));
        assertTrue(page, page.contains("Applicable source QNames: [{http://ixretia.com/2005/05/soa/model/artifact}artifactBase,"
            + " {http://ixretia.com/2005/05/soa/model/artifact}documentArtifact]"));
        assertTrue(page, page.contains("with subtypes: [{http://ixretia.com/2005/05/soa/model/artifact}artifactBase,"
            + " {http://ixretia.com/2005/05/soa/model/artifact}documentArtifact, {http://ixretia.com/2005/05/soa/model/artifact}wsdlArtifact,"
            + " {http://ixretia.com/2005/05/soa/model/artifact}xmlDocumentArtifact, {http://ixretia.com/2005/05/soa/model/artifact}xmlSchemaArtifact,"
            + " {http://www.w3.org/2001/XMLSchema}schema]"));
        assertEquals("Artifact types: [wsdlArtifact]", get("applicability?qname="
            + encode("{http://ixretia.com/2005/05/soa/model/artifact}wsdlArtifact") + "&qname=" + encode("{urn:x}y")).trim());
        assertEquals("Web services", platform.getContext().getBean(AssertionApplicabilityResolverImpl.class).getApplicableTo(
            Collections.singleton(new Property(Constants.Element.APPLICABLE_TO, "wsdl", "Web services", "urn:types", null))));
    }

    @Test
    public void assertionSearchByTemplateNames() throws Exception {
        addPolicy("search-assertions");
        String query = "search/assertions?templateNames=" + encode("(" + BUILTIN + ",wsdlDocumented," + BUILTIN
            + ",operationsDocumented)");
        String page = get(query);
        assertTrue(page, page.contains("search-assertions/wsdl-documented.xml revision 1 at "));
        assertTrue(page, page.contains("search-assertions/operations-documented.xml revision 1 at "));
        assertFalse(page, get(query + "&ifNewerThan=" + encode("(" + Long.MAX_VALUE / 2 + ",0)")).contains("wsdl-documented"));
        assertEquals("Parameter templateNames is missing or has an invalid format.",
            get("search/assertions?templateNames=" + encode("(a,b,c)")).trim());
        assertEquals(400, status);
        assertTrue(get(query + "&ifNewerThan=" + encode("(1)")).contains("ifNewerThan"));
        assertTrue(get(query + "&ifNewerThan=" + encode("(x,1)")).contains("Value x of parameter ifNewerThan is not a number."));
    }
}
