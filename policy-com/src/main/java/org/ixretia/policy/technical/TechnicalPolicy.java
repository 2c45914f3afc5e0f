package org.ixretia.policy.technical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XMLSerializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Technical policy: a named set of policy assertions, and references to other policies.
 * <pre>
 * &lt;pm:technicalPolicy name="WSDL basics"&gt;
 *     &lt;pm:description&gt;...&lt;/pm:description&gt;
 *     &lt;pm:policyReference href="other-policy.xml"/&gt;
 *     &lt;ex:documented pm:id="1" pm:severity="0" pm:definition="../assertions/documented.xml" param="value"/&gt;
 * &lt;/pm:technicalPolicy&gt;
 * </pre>
 */
public class TechnicalPolicy implements XMLSerializable {

    private final Metadata metadata;

    private final Element data;

    private final List<PolicyAssertion> assertions = new ArrayList<PolicyAssertion>();

    private final List<PolicyReference> references = new ArrayList<PolicyReference>();

    /**
     * Constructor
     *
     * @param metadata the metadata
     * @param data the pm:technicalPolicy element
     * @param readOnly whether the policy is only read (kept for the stores)
     * @throws XMLException if the document is no technical policy
     */
    public TechnicalPolicy(Metadata metadata, Element data, boolean readOnly) throws XMLException {
        this.metadata = metadata;
        this.data = data;
        if (!PolicyConstants.Element.TP_TECHNICAL_POLICY.equals(DOMHelper.getElementName(data))) {
            throw new XMLException(new L10n("policy.not-technical-policy").arg(DOMHelper.getElementName(data)));
        }
        // Each pm:policyReference becomes a reference, other pm elements such as pm:description
        // are skipped, and every element in another namespace is an assertion.
        for (Object o : DOMHelper.getElements(data)) {
            Element e = (Element) o;
            if (PolicyConstants.Element.TP_POLICY_REFERENCE.equals(DOMHelper.getElementName(e))) {
                references.add(new PolicyReference(DOMHelper.getAttribute(e, PolicyConstants.Attribute.HREF, true)));
            } else if (!PolicyConstants.POLICY_NS.equals(e.getNamespaceURI())) {
                // Counts the assertions added so far, so positions are 1-based in document order.
                assertions.add(new PolicyAssertion(this, e, assertions.size() + 1));
            }
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Writes the pm:technicalPolicy element into a document.
     *
     * @param doc the document
     * @param parent the parent element, or null for the document element
     */
    public void serialize(Document doc, Element parent) throws XMLException {
        DOMHelper.importElement(doc, parent, data);
    }

    /**
     * @return the policy's own assertions
     */
    public Collection<PolicyAssertion> getAssertions() {
        return Collections.unmodifiableList(assertions);
    }

    /**
     * Returns the assertions of the policy.
     *
     * @param deep whether the assertions of the referenced policies (resolved ones) are included
     * @return the assertions, each once, in policy order
     */
    public List<PolicyAssertion> getAllAssertions(boolean deep) {
        // The LinkedHashSet drops an assertion reached twice and keeps first-seen order: own
        // assertions first, then each referenced policy's, depth first.
        Set<PolicyAssertion> all = new LinkedHashSet<PolicyAssertion>();
        addAssertions(deep, all, new HashSet<TechnicalPolicy>());
        return new ArrayList<PolicyAssertion>(all);
    }

    private void addAssertions(boolean deep, Set<PolicyAssertion> all, Set<TechnicalPolicy> seen) {
        // Stops at a policy already visited, so reference cycles end.
        if (!seen.add(this)) {
            return;
        }
        all.addAll(assertions);
        if (deep) {
            for (PolicyReference ref : references) {
                // Unresolved references are skipped, so before resolve the deep list equals the
                // policy's own.
                if (ref.getReferencedPolicy() != null) {
                    ref.getReferencedPolicy().addAssertions(true, all, seen);
                }
            }
        }
    }

    /**
     * @return the references to other policies that this policy makes
     */
    public List<PolicyReference> getPolicyReferences() {
        return Collections.unmodifiableList(references);
    }

    /**
     * Returns the references to other policies.
     *
     * @param recursive whether the references of the referenced policies are included
     * @return the references
     */
    public List<PolicyReference> getAllPolicyReferences(boolean recursive) {
        return getAllPolicyReferences(recursive, new HashSet<TechnicalPolicy>());
    }

    private List<PolicyReference> getAllPolicyReferences(boolean recursive, Set<TechnicalPolicy> seen) {
        // Marking this policy before descending stops a cycle back to it; a policy already seen is
        // still listed as a reference but adds no references of its own.
        seen.add(this);
        List<PolicyReference> all = new ArrayList<PolicyReference>(references);
        if (recursive) {
            for (PolicyReference ref : references) {
                if (ref.getReferencedPolicy() != null && !seen.contains(ref.getReferencedPolicy())) {
                    all.addAll(ref.getReferencedPolicy().getAllPolicyReferences(true, seen));
                }
            }
        }
        return all;
    }

    /**
     * Binds each assertion to its definition: the one named by pm:definition (relative to the policy
     * URI), else the one whose template has the assertion's name; and reads the referenced policies
     * (a reference back to a policy being resolved is bound to that policy).
     *
     * @param assertionStore the store of the definitions
     * @param tpStore the store of the referenced policies
     * @param credentials the credentials
     * @param recursive whether the referenced policies are resolved too
     * @return the references that could not be resolved: definition or policy URIs, template names
     */
    public List<String> resolve(AssertionStore assertionStore, TechnicalPolicyStore tpStore,
                                CredentialsList credentials, boolean recursive)
        throws StoreException, CredentialsException, XMLException {
        // The top policy is keyed by metadata.getURI(); a reference back to it is bound only if
        // its resolved URI equals that string.
        Map<String, TechnicalPolicy> resolving = new HashMap<String, TechnicalPolicy>();
        resolving.put(metadata.getURI(), this);
        return resolve(assertionStore, tpStore, credentials, recursive, resolving);
    }

    /**
     * @param resolving the policies being resolved, by URI: a reference to one of them is bound to it, not read again
     */
    private List<String> resolve(AssertionStore assertionStore, TechnicalPolicyStore tpStore,
                                 CredentialsList credentials, boolean recursive, Map<String, TechnicalPolicy> resolving)
        throws StoreException, CredentialsException, XMLException {
        List<String> unresolved = new ArrayList<String>();
        List<QName> templates = new ArrayList<QName>();
        // Assertions with pm:definition are fetched one by one; the rest are collected for a
        // single template search below.
        for (PolicyAssertion pa : assertions) {
            if (pa.getDefinitionReference() == null) {
                templates.add(pa.getName());
                continue;
            }
            // With a base of file:/p/policies/, "../assertions/a.xml" gives
            // file:/p/assertions/a.xml.
            String uri = metadata.getBaseURI().resolve(pa.getDefinitionReference()).toString();
            try {
                pa.setAssertionDefinition(assertionStore.get(uri, true, credentials));
            } catch (StoreException e) {
                unresolved.add(uri);
            }
        }
        if (!templates.isEmpty()) {
            Map<QName, Assertion> found = assertionStore.searchByTemplate(
                templates.toArray(new QName[templates.size()]), credentials);
            for (PolicyAssertion pa : assertions) {
                if (pa.getDefinitionReference() == null) {
                    // Sets null when the search found no definition, which also replaces a binding
                    // from an earlier resolve.
                    pa.setAssertionDefinition(found.get(pa.getName()));
                    if (pa.getAssertionDefinition() == null) {
                        unresolved.add(pa.getName().toString());
                    }
                }
            }
        }
        for (PolicyReference ref : references) {
            String uri = metadata.getBaseURI().resolve(ref.getReferencedPolicyURI()).toString();
            // Only policies on the current resolve path are in the map, so a cycle is bound to the
            // instance being resolved instead of being read again endlessly.
            if (resolving.containsKey(uri)) {
                ref.setReferencedPolicy(resolving.get(uri));
                continue;
            }
            try {
                // When recursive is false the referenced policy is read, but its own assertions
                // and references stay unresolved.
                ref.setReferencedPolicy(tpStore.get(uri, true, credentials));
            } catch (StoreException e) {
                unresolved.add(uri);
                continue;
            }
            if (recursive) {
                // Put before and removed after the recursive call, so a policy reached by two
                // separate paths is read and resolved once per path.
                resolving.put(uri, ref.getReferencedPolicy());
                unresolved.addAll(ref.getReferencedPolicy().resolve(assertionStore, tpStore, credentials, true, resolving));
                resolving.remove(uri);
            }
        }
        return unresolved;
    }
}
