/*
 * Checks XSD schema sources by loading each one into a Xerces schema loader once per selected
 * policy assertion, and reports the outcome to a validation listener. Before each load, validate
 * resets one error handler that the loader shares across all loads. The handler passes each error
 * to the listener with its line and column and marks that load as failed. A fatal error also stops
 * the load with a marker exception, which validate recognizes so the error is not reported a
 * second time. A source is skipped when the resource it was obtained from is itself an XSD schema.
 */
package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.resolver.ResourceXMLEntityResolver;
import com.ixretia.policy.validation.resolver.SchemaCatalog;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;

/**
 * XSD assertion validator
 */
public class XSDAssertionValidator implements AssertionValidator {

    /**
     * Message of the exception thrown by fatalError; validate checks for this constant to tell an
     * already reported fatal error from other loader failures.
     */
    private static final String REPORTED_EXCEPTION = "AlreadyReported";

    public QName getDialect() {
        return ValidationConstants.Dialect.XSD;
    };

    public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType,
            ValidatedAssertion[] as, ValidationContext context) {

        Resource[] validatedSources = sources.getSources(sourceType);
        ResourceLocator locator = context.getResourceLocator();
        // Prepare ResourceXMLEntityResolver
        ResourceXMLEntityResolver entityResolver = new ResourceXMLEntityResolver(context.getResourceLocator(),
                new SchemaCatalog(sources));

        // Prepare error handler
        ErrorHandler handler = new ErrorHandler(listener, context.getResourceLocator());

        // Prepare XML schema loader
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.setEntityResolver(entityResolver);
        loader.setErrorHandler(handler);

        // Process validated sources
        for (int i = 0; i < validatedSources.length; i++) {
            Resource source = validatedSources[i];
            // Prevent duplicate reporting of imported schemas
            String refererURI = (String) source.getMetadata().get(Resource.METADATA_REFERER_URI);
            // Sources with no referer are always validated; if the referer lookup throws, the
            // exception is ignored and the source is validated anyway.
            if (refererURI != null) {
                try {
                    Resource referer = locator.getResource(refererURI, ResourceRole.VALIDATED_SOURCE);
                    if (referer.getTypes().contains(ValidationConstants.SourceType.XSD_1999_SCHEMA)
                            || referer.getTypes().contains(ValidationConstants.SourceType.XSD_2000_SCHEMA)
                            || referer.getTypes().contains(ValidationConstants.SourceType.XSD_2001_SCHEMA)) {
                        // Skips every assertion for this source, so nothing is reported for it,
                        // not even assertionOK.
                        continue;
                    }
                } catch (Exception e) {
                }
            }

            // And apply selected assertions
            for (int j = 0; j < as.length; j++) {
                PolicyAssertion assertion = as[j].getPolicyAssertion();
                try {
                    // Must run before each load so that ok reflects only this load and any errors
                    // are charged to the current assertion.
                    handler.reset(assertion);
                    // Load the schema; problems are reported through the error handler
                    XMLInputSource xis = new XMLInputSource(null, source.getURI(), source.getURI());
                    xis.setByteStream(source.getContent());
                    loader.loadGrammar(xis);
                    // Warnings never clear ok, so a load with only warnings still counts as
                    // passing.
                    if (handler.isCorrect()) {
                        listener.assertionOK(source, assertion);
                    }
                } catch (XNIException e) {
                    // Fatal errors were already sent to the listener by the handler; only other
                    // loader failures become implementation errors.
                    if (e.getMessage() != REPORTED_EXCEPTION) {
                        listener.assertionImplementationError(source, assertion, e);
                    }
                } catch (IOException e) {
                    listener.assertionImplementationError(source, assertion, e);
                }
            }
        }
    }

    private static class ErrorHandler implements org.apache.xerces.xni.parser.XMLErrorHandler {

        private ValidationListener listener;

        private PolicyAssertion assertion;

        private ResourceLocator locator;

        private boolean ok;

        public ErrorHandler(ValidationListener listener, ResourceLocator locator) {
            this.listener = listener;
            this.locator = locator;
        }

        public void reset(PolicyAssertion assertion) {
            this.assertion = assertion;
            this.ok = true;
        }

        /**
         * Warnings leave ok unchanged and reach neither the listener nor the caller.
         */
        public void warning(String domain, String key, XMLParseException ex) throws XNIException {
            // Ignored
        }

        public void error(String domain, String key, XMLParseException ex) throws XNIException {
            reportError(ex);
        }

        public void fatalError(String domain, String key, XMLParseException ex) throws XNIException {
            reportError(ex);
            // Throwing ends loadGrammar at once; validate catches this exception and checks its
            // message.
            throw new XNIException(REPORTED_EXCEPTION, ex);
        }

        private void reportError(XMLParseException ex) {
            // ok is cleared before the lookup, so the load counts as failed even when the lookup
            // below throws.
            ok = false;
            try {
                String errorSourceURI = ex.getExpandedSystemId();
                Resource errorSource;
                // When the parser gives no expanded system id, the failure is reported with a null
                // resource instead of a located one.
                errorSource = errorSourceURI == null ? null : locator.getResource(errorSourceURI,
                        ResourceRole.VALIDATED_SOURCE);
                String errorMessage = XMLErrorHandler.fixSourceReferences(errorSource, ex.getMessage());
                listener.assertionFailed(errorSource, assertion, null, new L10n("validation.validator.xquery.hint").arg(
                        errorMessage), ex, null, ex.getLineNumber(), ex.getColumnNumber());
            } catch (ResourceException e) {
                // If the resource lookup fails, the parse error itself is not reported; only the
                // lookup failure is, with no resource.
                listener.assertionImplementationError(null, assertion, e);
            } catch (CredentialsException e) {
                listener.assertionImplementationError(null, assertion, e);
            }
        }

        public boolean isCorrect() {
            return ok;
        }
    }

}
