package org.ixretia.policy.assertion;

import java.util.List;

import javax.xml.namespace.QName;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * One way to validate an assertion: a dialect element (its name is the dialect, its content the
 * dialect-specific definition) and the type of the sources it applies to.
 * <pre>
 * &lt;pm:validation sourceType="wsdl:definitions"&gt;
 *     &lt;v:XPath&gt;/wsdl:definitions/wsdl:documentation&lt;/v:XPath&gt;
 * &lt;/pm:validation&gt;
 * </pre>
 */
public class ValidationDefinition {

    private final SourceType sourceType;

    private final Element definition;

    /**
     * Constructor
     *
     * @param validation the pm:validation element
     * @throws XMLException if the element has no dialect element or names an unknown prefix
     */
    public ValidationDefinition(Element validation) throws XMLException {
        // If both sourceType and mimeType are present, sourceType wins and mimeType is ignored.
        String type = DOMHelper.getAttribute(validation, PolicyConstants.Attribute.SOURCE_TYPE, false);
        String mime = DOMHelper.getAttribute(validation, PolicyConstants.Attribute.MIME_TYPE, false);
        if (type != null) {
            int colon = type.indexOf(':');
            // "wsdl:definitions" gives prefix "wsdl" and local name "definitions". With no colon,
            // the prefix is null and lookupNamespaceURI(null) gives the default namespace in
            // scope.
            String prefix = colon == -1 ? null : type.substring(0, colon);
            String ns = validation.lookupNamespaceURI(prefix);
            // Only an explicit prefix with no binding is an error. An unprefixed name with no
            // default namespace gets no namespace.
            if (prefix != null && ns == null) {
                throw new XMLException(new L10n("policy.unknown-prefix").arg(type));
            }
            // When colon is -1, substring(0) keeps the whole name.
            sourceType = new QNameSourceType(new QName(ns == null ? "" : ns, type.substring(colon + 1)));
        } else if (mime != null) {
            sourceType = new MIMESourceType(mime);
        } else {
            // null means the definition applies to any source.
            sourceType = null;
        }
        // There must be exactly one child element; its name is the dialect.
        List elements = DOMHelper.getElements(validation);
        if (elements.size() != 1) {
            throw new XMLException(new L10n("policy.missing-dialect"));
        }
        definition = (Element) elements.get(0);
    }

    /**
     * @return the type of the sources this definition validates, null for any source
     */
    public SourceType getSourceType() {
        return sourceType;
    }

    public QName getDialect() {
        return DOMHelper.getElementName(definition);
    }

    public Element getDefinition() {
        return definition;
    }
}
