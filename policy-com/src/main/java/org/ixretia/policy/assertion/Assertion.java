package org.ixretia.policy.assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XMLSerializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Assertion definition: the template element that technical policies instantiate, the validation
 * definitions, and the assertion's own messages.
 * <pre>
 * &lt;pm:assertionDefinition name="WSDL is documented"&gt;
 *     &lt;pm:description&gt;...&lt;/pm:description&gt;
 *     &lt;pm:template&gt;&lt;ex:documented/&gt;&lt;/pm:template&gt;
 *     &lt;pm:validation sourceType="wsdl:definitions"&gt;&lt;v:XPath&gt;...&lt;/v:XPath&gt;&lt;/pm:validation&gt;
 *     &lt;pm:message key="missing" xml:lang="en"&gt;No documentation in {0}&lt;/pm:message&gt;
 * &lt;/pm:assertionDefinition&gt;
 * </pre>
 */
public class Assertion implements XMLSerializable {

    private final Metadata metadata;

    private final Element data;

    private final Element template;

    private final List<ValidationDefinition> validationDefinitions = new ArrayList<ValidationDefinition>();

    /**
     * Constructor
     *
     * @param metadata the metadata
     * @param data the pm:assertionDefinition element
     * @param readOnly whether the definition is only read (kept for the stores)
     * @throws XMLException if the document is no assertion definition
     */
    public Assertion(Metadata metadata, Element data, boolean readOnly) throws XMLException {
        this.metadata = metadata;
        this.data = data;
        // The root must be pm:assertionDefinition; otherwise the error names the element that was
        // found. The parameter readOnly is not read here.
        if (!PolicyConstants.Element.AD_ASSERTION_DEFINITION.equals(DOMHelper.getElementName(data))) {
            throw new XMLException(new L10n("policy.not-assertion-definition").arg(DOMHelper.getElementName(data)));
        }
        // pm:template must hold exactly one child element. None or several is an error naming the
        // definition's URI.
        List templates = DOMHelper.getElements(DOMHelper.getElement(data, PolicyConstants.Element.AD_TEMPLATE, true));
        if (templates.size() != 1) {
            throw new XMLException(new L10n("policy.missing-template").arg(metadata.getURI()));
        }
        template = (Element) templates.get(0);
        // Each pm:validation becomes a definition, in document order; one bad element fails the
        // whole constructor. Having none is allowed.
        for (Object o : DOMHelper.getElements(data, PolicyConstants.Element.AD_VALIDATION)) {
            validationDefinitions.add(new ValidationDefinition((Element) o));
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public List<ValidationDefinition> getValidationDefinitions() {
        // Read-only view; the list is fixed once construction ends.
        return Collections.unmodifiableList(validationDefinitions);
    }

    /**
     * @return the template element; assertions of technical policies have its name
     */
    public Element getTemplate() {
        // This is the live element inside data, not a copy. Changing it changes what serialize
        // writes.
        return template;
    }

    public QName getTemplateQName() {
        return DOMHelper.getElementName(template);
    }

    /**
     * Writes the pm:assertionDefinition element into a document.
     *
     * @param doc the document
     * @param parent the parent element, or null for the document element
     */
    public void serialize(Document doc, Element parent) throws XMLException {
        // Writes data as it stands now, including any edits made through getTemplate.
        DOMHelper.importElement(doc, parent, data);
    }

    /**
     * Returns the assertion's own messages: pm:message elements without xml:lang, overridden by those
     * in the locale's language.
     *
     * @param locale the locale
     * @return the messages
     */
    public ResourceBundle getResourceBundle(Locale locale) {
        final Properties texts = new Properties();
        // Order matters. Pass 0 loads messages without xml:lang, then pass 1 overwrites the same
        // keys with those in the locale's language.
        for (int pass = 0; pass < 2; pass++) {
            for (Object o : DOMHelper.getElements(data, PolicyConstants.Element.AD_MESSAGE)) {
                Element m = (Element) o;
                String lang = m.getAttributeNS(javax.xml.XMLConstants.XML_NS_URI, "lang");
                // The comparison is exact. For Locale.GERMAN, a message with xml:lang="de"
                // overrides the default, but one with "de-AT" is never used. Within one pass, a
                // later duplicate key wins.
                if (pass == 0 ? lang.length() == 0 : lang.equals(locale.getLanguage())) {
                    texts.setProperty(m.getAttribute(PolicyConstants.Attribute.KEY), DOMHelper.getText(m));
                }
            }
        }
        // An unknown key gives null here, so ResourceBundle.getObject, having no parent, throws
        // MissingResourceException.
        return new ResourceBundle() {
            protected Object handleGetObject(String key) {
                return texts.getProperty(key);
            }

            public Enumeration<String> getKeys() {
                return Collections.enumeration(texts.stringPropertyNames());
            }
        };
    }
}
