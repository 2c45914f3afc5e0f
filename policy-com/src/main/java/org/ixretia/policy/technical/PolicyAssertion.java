package org.ixretia.policy.technical;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import com.ixretia.policy.Configuration;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.xml.DOMHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * One assertion of a technical policy: an element named like the template of its assertion
 * definition. Its unqualified attributes are the parameters; pm:id, pm:severity (index into the
 * configured severity labels) and pm:definition (URI of the definition) are optional.
 */
public class PolicyAssertion {

    /** Severity whose failures are only warnings. */
    public static final int OPTIONAL_SEVERITY = Configuration.getOptionalSeverity();

    /**
     * OPTIONAL_SEVERITY is read once when the class loads; later configuration changes do not
     * reach it.
     */
    private final TechnicalPolicy technicalPolicy;

    private final Element element;

    private final String id;

    private Assertion assertionDefinition;

    /**
     * The position is 1-based among the policy's assertions, counting those with pm:id too: the
     * third assertion without pm:id gets "3".
     */
    PolicyAssertion(TechnicalPolicy technicalPolicy, Element element, int position) {
        this.technicalPolicy = technicalPolicy;
        this.element = element;
        String pmId = element.getAttributeNS(PolicyConstants.POLICY_NS, PolicyConstants.Attribute.ID.getLocalPart());
        // getAttributeNS returns an empty string, not null, for a missing attribute, hence the
        // length test.
        this.id = pmId.length() > 0 ? pmId : Integer.toString(position);
    }

    public TechnicalPolicy getTechnicalPolicy() {
        return technicalPolicy;
    }

    public Element getElement() {
        return element;
    }

    public QName getName() {
        return DOMHelper.getElementName(element);
    }

    public String getID() {
        return id;
    }

    /**
     * @return the severity index, -1 when the assertion has none
     */
    public int getSeverity() {
        String s = element.getAttributeNS(PolicyConstants.POLICY_NS, PolicyConstants.Attribute.SEVERITY.getLocalPart());
        // Surrounding whitespace is allowed; a non-integer, or whitespace only, throws
        // NumberFormatException. The index is not checked against the labels.
        return s.length() == 0 ? -1 : Integer.parseInt(s.trim());
    }

    /**
     * @return the URI of the assertion definition given in pm:definition, or null
     */
    String getDefinitionReference() {
        String s = element.getAttributeNS(PolicyConstants.POLICY_NS, PolicyConstants.Attribute.DEFINITION.getLocalPart());
        return s.length() == 0 ? null : s;
    }

    public Map<String, String> getParameters() {
        // A new map on each call; only attributes with no namespace count, so the pm attributes
        // are left out.
        Map<String, String> params = new HashMap<String, String>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getNamespaceURI() == null || a.getNamespaceURI().length() == 0) {
                params.put(a.getLocalName(), a.getValue());
            }
        }
        return params;
    }

    /**
     * Null until resolve runs, and still null after it when no definition was found.
     */
    public Assertion getAssertionDefinition() {
        return assertionDefinition;
    }

    void setAssertionDefinition(Assertion assertionDefinition) {
        this.assertionDefinition = assertionDefinition;
    }
}
