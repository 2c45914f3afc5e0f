/*
 * Validates each XML source of the requested type against the XML Schema named by each assertion.
 * The schema URL comes from the assertion's "schemaUrl" parameter or, failing that, from the same
 * attribute on its validation definition. One XMLErrorHandler is shared by every parse. It is
 * reset for each source and assertion, it reports schema errors to the listener itself, and
 * afterwards it tells whether the document was valid.
 */
package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.ValidationConstants;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLAssertionValidator implements AssertionValidator {
    private static final String SCHEMA_URL_ATTR = "schemaUrl";

    public QName getDialect() {
        return ValidationConstants.Dialect.XML;
    }

    public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType, ValidatedAssertion[] validatedAssertions, ValidationContext context) {
        Resource[] xmlSources = sources.getSources(sourceType);
        ResourceLocator locator = context.getResourceLocator();
        XMLErrorHandler errorHandler = new XMLErrorHandler(listener, locator);

		for (int i=0; i<validatedAssertions.length; i++) {
            PolicyAssertion assertion = validatedAssertions[i].getPolicyAssertion();
			// get schemaURI
			String schemaURI = assertion.getParameters().get(SCHEMA_URL_ATTR);
            // With no parameter, the attribute on the definition element is read. If that fails
            // the assertion cannot run, so an implementation error is reported and the loop moves
            // on to the next assertion.
            if (schemaURI == null) {
                try {
                    Element ad = validatedAssertions[i].getValidationDefinition().getDefinition();
                    schemaURI = DOMHelper.getAttribute(ad, SCHEMA_URL_ATTR, true);
                } catch (XMLException e) {
                    listener.assertionImplementationError(null, assertion, new L10n("validation.validator.xml.missing-url-parameter"));
                    continue;
                }
            }
			
			// A parser configuration failure stops the remaining sources for this assertion only;
			// the next assertion is still tried.
			try {
				// check every XML source
				for (int j=0; j<xmlSources.length; j++) {
					Resource xmlSource = xmlSources[j];
					try {
						// A new parser is built for each source. The handler is reset after that
						// and before parsing, so its ok flag and assertion belong to this source
						// and assertion.
						DocumentBuilder parser = ValidatingParser.createValidatingParser(locator,errorHandler, new String[] { schemaURI });
						errorHandler.reset(assertion);
						parser.parse(xmlSource.getContent(), xmlSource.getURI());
						if (errorHandler.isCorrect()) {
							// valid document
							listener.assertionOK(xmlSource, assertion);
						}
					} catch (IOException e) {
						// xmlSource cannot be loaded - or just disappeared
						listener.assertionImplementationError(xmlSource, assertion, e);
					} catch (SAXException e) {
						// A fatal error has already been reported by the handler, which then
						// throws a SAXException carrying REPORTED_EXCEPTION as its message; only
						// other SAX exceptions are reported here.
						if (e.getMessage() != XMLErrorHandler.REPORTED_EXCEPTION) {
							// if this is not "already reported" exception, report it
							listener.assertionImplementationError(xmlSource, assertion, e);
						}
					}
				}
			} catch (ParserConfigurationException e) {
				// validating parser cannot be created
				listener.assertionImplementationError(null, assertion, e);
			}
        }
    }
}
