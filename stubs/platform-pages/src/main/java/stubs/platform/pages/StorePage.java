/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its policy editor's page, which reads,
 * writes and searches the technical policies (type=policies) and assertion definitions (type=assertions) of the
 * repository through the Policy Manager's stores and their repository providers (RATechnicalPolicyStoreSpi,
 * RAAssertionStoreSpi). GET: name=PATTERN&description=PATTERN&page=N&pageSize=M searches (* and ? are
 * wildcards), template={ns}local finds definitions by template, uuid=U reads a policy by its UUID. POST: action=save
 * with the document as body saves it new (or as the document at uri=URI), action=copy&uri=URI&name=N saves a copy
 * under another name, action=delete&uri=URI[&purge=true] deletes.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.hp.ixretia.localization.LocalizedException;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLSerializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.ra.RAAssertionStoreSpi;
import com.ixretia.policy.store.ra.RATechnicalPolicyStoreSpi;

import stubs.platform.PlatformL10n;

/**
 * Reads, writes and searches technical policies and assertion definitions.
 */
public class StorePage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The property that assertion definitions are found by: the name of their template's element. */
    private static final QName ASSERTION_QNAME = new QName(Constants.PROPERTY_NS, "assertionQName");

    private transient RATechnicalPolicyStoreSpi policies;

    private transient RAAssertionStoreSpi assertions;

    private String repositoryUri;

    public void setPolicies(RATechnicalPolicyStoreSpi policies) {
        this.policies = policies;
    }

    public void setAssertions(RAAssertionStoreSpi assertions) {
        this.assertions = assertions;
    }

    /**
     * @param repositoryUri the REST repository URI; policies are made under hpsoaTechnicalPolicies/, definitions
     *        under assertions/
     */
    public void setRepositoryUri(String repositoryUri) {
        this.repositoryUri = repositoryUri;
    }

    private boolean isPolicies(HttpServletRequest request) {
        return "policies".equals(request.getParameter("type"));
    }

    private String collection(HttpServletRequest request) {
        return repositoryUri + (isPolicies(request) ? "hpsoaTechnicalPolicies/" : "assertions/");
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            if (request.getParameter("uuid") != null) {
                RATechnicalPolicyStoreSpi store = (RATechnicalPolicyStoreSpi) policies.clone();
                store.setBaseURI(URI.create(collection(request)));
                print(out, store.get(new Uuid(request.getParameter("uuid"))).getMetadata());
            } else if (request.getParameter("template") != null) {
                Map<QName, Assertion> found = AssertionStore.getInstance(collection(request)).searchByTemplate(
                    new QName[] {QName.valueOf(request.getParameter("template"))}, null);
                for (Assertion assertion : found.values()) {
                    print(out, assertion.getMetadata());
                }
            } else {
                String page = request.getParameter("page");
                String pageSize = request.getParameter("pageSize");
                SearchParameters parameters = new SearchParameters(page == null ? 0 : Integer.parseInt(page),
                    pageSize == null ? -1 : Integer.parseInt(pageSize));
                if (request.getParameter("name") != null) {
                    parameters.addProperty(new Property(Constants.Element.NAME, request.getParameter("name")));
                }
                if (request.getParameter("description") != null) {
                    parameters.addProperty(new Property(Constants.Element.DESCRIPTION, request.getParameter("description")));
                }
                SearchResult<Metadata> found = isPolicies(request)
                    ? TechnicalPolicyStore.getInstance(collection(request)).search(parameters, null)
                    : AssertionStore.getInstance(collection(request)).search(parameters, null);
                for (Metadata metadata : found.getResults()) {
                    print(out, metadata);
                }
            }
        } catch (LocalizedException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(e.getLocalizedMessage());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(PrintWriter out, Metadata metadata) {
        out.println(new PlatformL10n("page.store.document").arg(metadata.getName()).arg(metadata.getURI())
            .arg(metadata.getRevision()).getString());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        String action = request.getParameter("action");
        String uri = request.getParameter("uri");
        try {
            String collection = collection(request);
            if ("delete".equals(action)) {
                if (isPolicies(request)) {
                    policies.delete(uri, Boolean.parseBoolean(request.getParameter("purge")), null);
                } else {
                    assertions.delete(uri, Boolean.parseBoolean(request.getParameter("purge")), null);
                }
                out.println(new PlatformL10n("page.store.deleted").arg(uri).getString());
                return;
            }
            Element data;
            String name;
            if ("copy".equals(action)) {
                XMLSerializable document = isPolicies(request) ? TechnicalPolicyStore.getInstance(collection).get(uri, true, null)
                    : AssertionStore.getInstance(collection).get(uri, true, null);
                Document copy = DOMHelper.createEmptyDocument();
                document.serialize(copy, null);
                data = copy.getDocumentElement();
                name = request.getParameter("name");
                uri = null;
            } else if ("save".equals(action)) {
                data = DOMHelper.parse(new InputSource(request.getInputStream()), null);
                name = data.getAttribute("name");
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.println(new PlatformL10n("page.store.unknown-action").arg(action).getString());
                return;
            }
            Metadata metadata = new Metadata(collection, name, null, new Date());
            String saved;
            if (isPolicies(request)) {
                RATechnicalPolicyStoreSpi store = (RATechnicalPolicyStoreSpi) policies.clone();
                store.setBaseURI(URI.create(collection));
                saved = store.saveAs(new TechnicalPolicy(metadata, data, false), uri, true, null);
            } else {
                Assertion assertion = new Assertion(metadata, data, false);
                metadata.addProperty(new Property(ASSERTION_QNAME, assertion.getTemplateQName().toString()));
                RAAssertionStoreSpi store = (RAAssertionStoreSpi) assertions.clone();
                store.setBaseURI(URI.create(collection));
                saved = store.saveAs(assertion, uri, true, null);
            }
            out.println(new PlatformL10n("page.store.saved").arg(saved).getString());
        } catch (LocalizedException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(e.getLocalizedMessage());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
