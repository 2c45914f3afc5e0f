package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.resolver.ResourceXMLEntityResolver;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.ixretia.policy.validation.ResourceLocator;
import org.xml.sax.ErrorHandler;

/**
 * Factory of namespace-aware Xerces parsers validating against W3C XML Schema.
 */
final class ValidatingParser {

    private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    private static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /**
     * This Xerces internal property also covers schema loading, not just document entities.
     */
    private static final String ENTITY_RESOLVER = "http://apache.org/xml/properties/internal/entity-resolver";

    private ValidatingParser() {
    }

    /**
     * Creates a validating parser. Documents, entities and schemas are all loaded through
     * the resource locator; a schema import without location is resolved to the built-in
     * schema of its namespace.
     *
     * @param locator locator loading all resources
     * @param handler handler receiving the validation errors
     * @param schemaURIs URIs of the schemas to validate against; when empty, the
     *            xsi:schemaLocation hints of the parsed document are used
     * @return the parser
     * @throws ParserConfigurationException when the parser cannot be configured
     */
    static DocumentBuilder createValidatingParser(ResourceLocator locator, ErrorHandler handler, String[] schemaURIs)
            throws ParserConfigurationException {
        // The concrete Xerces factory is used instead of newInstance() so that the Xerces-only
        // entity-resolver property below is understood, whatever factory JAXP lookup would pick.
        DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(true);
        // The schema language and schema source attributes only take effect on a validating
        // parser.
        factory.setValidating(true);
        try {
            factory.setAttribute(SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // A null or empty array leaves the schema source unset, so the document's
            // xsi:schemaLocation hints are used.
            if (schemaURIs != null && schemaURIs.length > 0) {
                factory.setAttribute(SCHEMA_SOURCE, schemaURIs);
            }
            // the SAX setEntityResolver() of the builder would replace this resolver
            factory.setAttribute(ENTITY_RESOLVER, new ResourceXMLEntityResolver(locator, null));
        } catch (IllegalArgumentException e) {
            // An unsupported attribute surfaces as IllegalArgumentException; it is rewrapped so
            // callers handle one checked type, keeping the cause.
            throw (ParserConfigurationException) new ParserConfigurationException(e.getMessage()).initCause(e);
        }
        DocumentBuilder parser = factory.newDocumentBuilder();
        parser.setErrorHandler(handler);
        return parser;
    }
}
