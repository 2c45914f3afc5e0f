/*
 * Checks SOAP envelopes recorded in conversation sources against the WSDL that describes them. For
 * each assertion and each conversation source, every message's envelope is resolved and its WSDL
 * loaded. The document-style binding operation is found from the SOAPAction header or the body
 * elements, and the header, body or fault children are compared to the WSDL parts and
 * schema-validated. The outer class only loops; one nested Validator per call keeps shared state
 * across envelopes: the definition, message map, schema catalog string, validating parser and last
 * binding operation. newWSDL must run before schema validation because it builds the parser and
 * catalog; results go to the listener as OK, not applicable, failed or implementation error.
 */
package com.ixretia.policy.validation.validator;

import com.ibm.wsdl.extensions.soap.SOAPHeaderImpl;
import com.ixretia.policy.validation.SourceProcessingEngine;
import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.ValidationContextImpl;
import com.ixretia.policy.validation.resolver.SchemaCatalog;
import com.ixretia.policy.validation.util.WSDLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Validate SOAP messages - Assertions with validation:soap
 * 
 */
public class SOAPAssertionValidator implements AssertionValidator {

    /**
     * Identifies the assertion dialect handled here, the SOAP validation dialect constant.
     */
    public QName getDialect() {
        return ValidationConstants.Dialect.SOAP;
    }

    /**
     * Entry point for a batch: every assertion is checked against every source of the requested
     * type, with the per-source work delegated to a single Validator.
     */
    public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType,
            AssertionValidator.ValidatedAssertion[] assertions, ValidationContext context) {

        // One Validator serves all assertions and sources, so its error handler, parser and
        // catalog carry over between iterations.
        Resource[] sourceArray = sources.getSources(sourceType);
        Validator validator = new Validator(listener, sources, context);

        // Assertion-major order: each assertion runs over all sources before the next assertion
        // starts.
        for (int ai = 0; ai < assertions.length; ai++) {
            PolicyAssertion assertion = assertions[ai].getPolicyAssertion();
            for (int si = 0; si < sourceArray.length; si++) {
                Resource source = sourceArray[si];
                validator.validate(source, assertion);
            }
        }
    }

    /**
     * Holds the per-run state; validate(Resource, PolicyAssertion) is the only entry, and the
     * private methods read and update the last* fields in sequence.
     */
    private static class Validator {
        /**
         * The logger is keyed on the outer class, so debug output appears under that class's name.
         */
        private static final Log cat = LogFactory.getLog(SOAPAssertionValidator.class);

        private ValidationListener listener;

        private ValidationContext context;

        private ResourceLocator locator;

        /**
         * Assigned only by newWSDL; it parses with schema validation and reports problems through
         * errorHandler.
         */
        private DocumentBuilder parser;

        /**
         * Collects schema errors during parsing; it is reset per envelope and its isCorrect()
         * result decides, together with ok, whether OK is reported.
         */
        private XMLErrorHandler errorHandler;

        // current assertion
        private PolicyAssertion assertion;

        // current WSDL definition, or null
        private Definition lastDefinition;

        // messages of lastDefinition: QName -> Message
        private Map lastMessages;

        // XML Schema catalog previously built by newWSDL
        private String lastCatalog;

        // last binding operation found for a message, gets reset on new
        // WSDL
        private BindingOperation lastBindingOperation;

        /**
         * The listener receives every result; the resource locator comes from the context and is
         * used for messages, envelopes, WSDL and schemas.
         */
        public Validator(ValidationListener listener, SourceCollection sources, ValidationContext context) {
            this.listener = listener;
            this.context = context;
            this.locator = context.getResourceLocator();
            this.errorHandler = new XMLErrorHandler(listener, locator);
            // Parse positions are ignored because the parsed text is a serialized copy of one
            // element; validateElementBySchema sets an XPointer for locating errors instead.
            this.errorHandler.setErrorIgnoreLocation(true);
        }

        /**
         * Runs one assertion over one source. The source is not applicable unless it is a
         * conversation with at least one message; otherwise each message's envelope is validated
         * in turn.
         */
        public void validate(Resource source, PolicyAssertion assertion) {
            cat.debug("Validating " + source.getURI());

            // check that it is a conversation
            if (!source.getTypes().contains(ValidationConstants.SourceType.CONVERSATION)) {
                cat.debug("-> N/A: not conversation");
                listener.assertionNotApplicable(source, assertion);
                return;
            }

            // check that it has some messages
            String[] messageURIs = (String[]) source.getMetadata().get("ConversationMessages");
            // The "ConversationMessages" metadata is expected to be a String array of message
            // resource URIs; null or empty means there is nothing to check.
            if (messageURIs == null || messageURIs.length == 0) {
                cat.debug("-> N/A: no messages");
                listener.assertionNotApplicable(source, assertion);
                return;
            }

            // The WSDL state and detected operation are cleared per conversation so an operation
            // found in another conversation is not reused; lastCatalog and parser stay until the
            // next newWSDL.
            this.assertion = assertion;
            lastDefinition = null;
            lastMessages = null;
            lastBindingOperation = null;

            // Messages are processed in order, so a WSDL loaded for an earlier message also serves
            // later messages that carry no DescriptionURI.
            for (int i = 0; i < messageURIs.length; i++) {
                cat.debug("   Message " + i + ": " + messageURIs[i]);
                try {
                    Resource msg = locator.getResource(messageURIs[i], ResourceRole.VALIDATED_SOURCE);
                    String envelopeURI = (String) msg.getMetadata().get("ContentURI");
                    // Without a "ContentURI" there is no envelope; not applicable is reported on
                    // the message resource, not on the conversation.
                    if (envelopeURI == null) {
                        // check that conversation message has a URI of content
                        // source
                        cat.debug("   > N/A: no content");
                        listener.assertionNotApplicable(msg, assertion);
                    } else {
                        Resource envelope = locator.getResource(envelopeURI, ResourceRole.VALIDATED_SOURCE);
                        validateEnvelope(envelope);
                    }
                } catch (ResourceException e) {
                    // Lookup or XML failures are reported against the conversation source, and the
                    // loop continues with the next message.
                    listener.assertionImplementationError(source, assertion, e);
                } catch (CredentialsException e) {
                    listener.assertionImplementationError(source, assertion, e);
                } catch (XMLException e) {
                    listener.assertionImplementationError(source, assertion, e);
                }
            }
        }

        /**
         * Validates one envelope. Steps, each returning after a report: load the WSDL if named,
         * require soap:Body, find the binding operation, pick input or output by message type,
         * then check headers, then body parts or the fault detail.
         */
        private void validateEnvelope(Resource envelope) throws XMLException {
            // get the WSDL
            String wsdlURI = (String) envelope.getMetadata().get("DescriptionURI");
            // With no DescriptionURI the definition from an earlier message of this conversation
            // stays in effect; if none exists, the envelope is reported not applicable below.
            if (wsdlURI != null) {
                cat.debug("     WSDL URI " + wsdlURI);
                try {
                    // Any exception while reading the WSDL or building the catalog is reported as
                    // a failure of this envelope, not as an implementation error.
                    newWSDL(wsdlURI);
                } catch (Exception e) {
                    cat.debug("   > FAIL: error loading WSDL");
                    listener
                            .assertionFailed(envelope, assertion, null, new L10n(
                                    "validation.validator.soap.wsdl-parse-error").arg(wsdlURI).arg(e.getMessage()), e,
                                    null);
                    return;
                }
            }

            Element soapEnvelope = envelope.getContentAsXML();
            Element soapHeader = DOMHelper.getElement(soapEnvelope, XMLConstants.Element.SOAP_HEADER, false);
            Element soapBody = DOMHelper.getElement(soapEnvelope, XMLConstants.Element.SOAP_BODY, false);

            // check soap body presence
            if (soapBody == null) {
                cat.debug("   > FAIL: missing soap:Body");
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.missing-body"), null, null);
                return;
            }

            // get QNames of SOAP header and body elements
            List headerElements = DOMHelper.getElements(soapHeader);
            // Each QName list is parallel to its element list, index for index; validateHeader
            // removes from both in step to keep that alignment.
            List headerQNames = getElementQNames(headerElements);
            List bodyElements = DOMHelper.getElements(soapBody);
            List bodyQNames = getElementQNames(bodyElements);

            // find the binding operation
            if (lastBindingOperation == null) {
                // Operation detection needs a definition, so an envelope with no WSDL so far is
                // not applicable.
                if (lastDefinition == null) {
                    cat.debug("   > N/A: no WSDL");
                    listener.assertionNotApplicable(envelope, assertion);
                    return;
                }
                // findBindingOperation reports its own not-applicable or failure result and leaves
                // lastBindingOperation null in those cases.
                findBindingOperation(envelope, bodyQNames);
                if (lastBindingOperation == null) {
                    return; // already reported
                }
            }

            // get the WSDL operation and the message
            Operation operation = lastBindingOperation.getOperation();
            // A binding may refer to a portType operation the WSDL never defines; that is a
            // failure.
            if (operation.isUndefined()) {
                cat.debug("   > FAIL: undefined operation");
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.undefined-operation").arg(lastBindingOperation.getName()), null,
                        null);
                return;
            }

            // The "SOAPMessageType" metadata selects which side of the operation applies; any
            // other value, including null, makes the envelope not applicable.
            String messageType = (String) envelope.getMetadata().get("SOAPMessageType");
            List extElements = null;
            Message message = null;

            // A request is checked against the binding input and the operation's input message.
            if ("http://ixretia.com/2005/10/soa/messaging/http/request".equals(messageType)) {
                BindingInput bi = lastBindingOperation.getBindingInput();
                if (bi == null) {
                    cat.debug("   > FAIL: no binding input");
                    listener.assertionFailed(envelope, assertion, null, new L10n(
                            "validation.validator.soap.missing-input").arg(lastBindingOperation.getName()), null, null);
                    return;
                }
                message = operation.getInput().getMessage();
                extElements = bi.getExtensibilityElements();
            } else if ("http://ixretia.com/2005/10/soa/messaging/http/response".equals(messageType)) {
                // A response uses the binding output and the operation's output message.
                BindingOutput bo = lastBindingOperation.getBindingOutput();
                if (bo == null) {
                    cat.debug("   > FAIL: no binding output");
                    listener.assertionFailed(envelope, assertion, null, new L10n(
                            "validation.validator.soap.missing-output").arg(lastBindingOperation.getName()), null, null);
                    return;
                }
                message = operation.getOutput().getMessage();
                extElements = bo.getExtensibilityElements();
            } else {
                cat.debug("   > N/A: unknown message type " + messageType);
                listener.assertionNotApplicable(envelope, assertion);
                return;
            }
            // message is null when the operation's input or output names no message; the QName
            // passed to the report is then null.
            if (message == null || message.isUndefined()) {
                QName messageQName = message != null ? message.getQName() : null;
                cat.debug("   > FAIL: undefined message " + messageQName);
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.undefined-message").arg(messageQName), null, null);
                return;
            }

            // process SOAP extensibility elements
            errorHandler.reset(assertion);
            // ok collects header and body results; it is combined with errorHandler.isCorrect() at
            // the end.
            boolean ok = true;
            SOAPBody bodyEE = null;

            // Walks the soap extensibility elements of the chosen binding input or output. Each
            // soap:header consumes matching header elements; if several soap:body elements appear,
            // the last one is used.
            for (Iterator it = extElements.iterator(); it.hasNext();) {
                Object ee = it.next();
                if (ee instanceof SOAPBody) {
                    bodyEE = (SOAPBody) ee;
                } else if (ee instanceof SOAPHeader) {
                    SOAPHeader h = (SOAPHeader) ee;
                    ok &= validateHeader(envelope, h, headerElements, headerQNames);
                }
            }
            // Schema errors from header validation also count against ok here.
            ok &= errorHandler.isCorrect();

            // The body is handled as a fault only when its first child is soap:Fault; an empty
            // body takes the non-fault path.
            if (bodyQNames.isEmpty() || !bodyQNames.get(0).equals(XMLConstants.Element.SOAP_FAULT)) {
                // not a Fault
                if (bodyEE == null) {
                    // Without a soap:body element the expected body parts cannot be determined, so
                    // this is a failure.
                    cat.debug("   > FAIL: no soap:body extensibility element");
                    listener.assertionFailed(envelope, assertion, null, new L10n(
                            "validation.validator.soap.no-body-ee").arg(lastBindingOperation.getName()), null, null);
                    return;
                }

                // determine expected parts and their element QNames
                List parts = bodyEE.getParts();
                // A soap:body with no parts list yields null, so all message parts are taken in
                // message order; otherwise the listed parts are taken in the listed order, e.g.
                // parts "b a" gives [b, a].
                parts = message.getOrderedParts(parts == null || parts.size() == 0 ? null : parts);
                QName[] partQNames = new QName[parts.size()];
                for (int i = 0; i < partQNames.length; i++) {
                    Part p = (Part) parts.get(i);
                    QName pqn = p.getElementName();
                    // A part defined by type has no element QName to compare, so the envelope is
                    // not applicable; that result is skipped when a header failure was already
                    // reported.
                    if (pqn == null) {
                        cat.debug("   > N/A: part " + p.getName() + " not defined via element");
                        if (ok) {
                            listener.assertionNotApplicable(envelope, assertion);
                        }
                        return;
                    }
                    partQNames[i] = pqn;
                }
                // compare to elements in SOAP body
                if (partQNames.length != bodyElements.size()) {
                    cat.debug("   > FAIL: wrong number of elements: expected " + partQNames.length + ", was "
                            + bodyElements.size());
                    // For example, two parts against three body children fails here, before any
                    // element is compared.
                    listener.assertionFailed(envelope, assertion, null, new L10n(
                            "validation.validator.soap.bad-body-element-count").arg(partQNames.length).arg(
                            bodyElements.size()), null, null);
                    return;
                }

                // Comparison is positional: the j-th part must match the j-th body child. A
                // mismatch is reported but the loop goes on, so several failures can be reported
                // and every child is still schema-validated.
                for (int j = 0; j < partQNames.length; j++) {
                    QName pqn = partQNames[j];
                    Element e = (Element) bodyElements.get(j);
                    QName eqn = (QName) bodyQNames.get(j);
                    cat.debug("     checking " + eqn + ", expected " + pqn);
                    if (!pqn.equals(eqn)) {
                        cat.debug("   > FAIL: wrong element");
                        listener.assertionFailed(envelope, assertion, null, new L10n(
                                "validation.validator.soap.bad-body-element").arg(pqn).arg(eqn), null, e);
                        ok = false;
                    }
                    validateElementBySchema(envelope, e);
                }
            } else {
                // it's a fault
                Element detail = DOMHelper.getElement((Element) bodyElements.get(0), new QName(null, "detail"), false);
                // The unqualified "detail" child of the fault element holds the application fault
                // content.
                if (detail != null) {
                    List des = DOMHelper.getElements(detail);
                    // Only a detail with exactly one child element is checked; zero or several
                    // children skip fault validation and can still end in OK.
                    if (des.size() == 1) {
                        ok &= validateFault(envelope, (Element) des.get(0));
                    }
                }
            }

            // OK is reported only if no check failed and the error handler saw no schema error
            // since reset; otherwise the failures were already sent.
            if (ok && errorHandler.isCorrect()) {
                cat.debug("   > OK :-)");
                listener.assertionOK(envelope, assertion);
            } else {
                cat.debug("   > FAIL was reported");
            }
        }

        /**
         * Loads a WSDL and rebuilds the derived state. The fields are cleared first so a failed
         * read does not leave a stale definition or binding operation.
         */
        private void newWSDL(String wsdlURI) throws XMLException, ResourceException, CredentialsException,
                ParserConfigurationException, WSDLException {
            // invalidate
            lastBindingOperation = null;
            lastMessages = null;
            lastDefinition = null;

            // read the WSDL
            lastDefinition = WSDLUtils.readWSDL(wsdlURI, null, locator);
            // build map of messages
            lastMessages = WSDLUtils.flatGetMessages(lastDefinition);

            // build schema catalog for validation
            ValidationContextImpl ctx = new ValidationContextImpl(context.getCredentials(), locator, context
                    .useSourceParsers());
            // The WSDL is processed again through the source engine with a fresh context that
            // shares credentials and the locator; the resulting sources feed the schema catalog.
            SourceCollection sources = SourceProcessingEngine.process(wsdlURI, ctx);
            SchemaCatalog catalog = new SchemaCatalog(sources);

            // transform it to a string
            StringBuffer buf = new StringBuffer(1024);
            // Flattens the catalog into xsi:schemaLocation form, with namespace and location pairs
            // separated by spaces, e.g. {urn:a -> a.xsd, urn:b -> b.xsd} gives "urn:a a.xsd urn:b
            // b.xsd " with a trailing space.
            for (Iterator it = catalog.getMapping().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String tns = (String) entry.getKey();
                String uri = ((Resource) entry.getValue()).getURI();
                buf.append(tns).append(' ').append(uri).append(' ');
            }
            // The parser built next receives no schemas of its own, so schema lookup during
            // parsing relies on this string, which validateElementBySchema sets on each checked
            // element.
            lastCatalog = buf.toString();

            // Create a DocumentBuilder with given schemas
            parser = ValidatingParser.createValidatingParser(locator, errorHandler, new String[0]);
        }

        /**
         * Returns one QName per element in the same order, giving the parallel lists used by
         * validateEnvelope.
         */
        private List getElementQNames(List elements) {
            List qnames = new ArrayList(elements.size());
            for (Iterator it = elements.iterator(); it.hasNext();) {
                Element e = (Element) it.next();
                // Built from namespace URI and local name, so prefixes play no part in
                // comparisons.
                QName qn = new QName(e.getNamespaceURI(), e.getLocalName());
                cat.debug("     QName: " + qn);
                qnames.add(qn);
            }
            return qnames;
        }

        /**
         * Sets lastBindingOperation to the unique document-style operation whose soapAction
         * matches the first SOAPAction HTTP header. Without that header it asks WSDLUtils to match
         * the body element QNames; every failure is reported here.
         */
        private void findBindingOperation(Resource envelope, List bodyQNames) {
            lastBindingOperation = null;

            // build a list of the document/literal binding operations
            List doclitBindingOperations = WSDLUtils.getBindingOperationsOfStyle("document", WSDLUtils
                    .flatGetBindings(lastDefinition));
            // Only document-style binding operations are considered; a WSDL without them makes the
            // envelope not applicable.
            if (doclitBindingOperations.size() == 0) {
                cat.debug("   > N/A: no document/literal bindings");
                listener.assertionNotApplicable(envelope, assertion);
                return;
            }

            Map metadata = envelope.getMetadata();
            // search SOAPActions
            String[] headers = (String[]) metadata.get("HTTPHeaders");
            // HTTPHeaders is read as a flat array of name and value pairs: even index holds the
            // name, the next index its value.
            if (headers == null) {
                headers = new String[0]; // a message read from a file without transport headers
            }
            String messageType = (String) metadata.get("SOAPMessageType");

            for (int i = 0; i < headers.length; i += 2) {
                // Header names compare case-insensitively; the first SOAPAction header decides,
                // and the body elements are not consulted.
                if ("SOAPAction".equalsIgnoreCase(headers[i])) {
                    String soapAction = headers[i + 1];
                    // remove possible "" enclosure from SOAPAction
                    if (soapAction.startsWith("\"")) {
                        soapAction = soapAction.substring(1);
                    }
                    if (soapAction.endsWith("\"")) {
                        soapAction = soapAction.substring(0, soapAction.length() - 1);
                    }
                    cat.debug("     SOAPAction: " + soapAction);

                    // find the operation with matching SOAPAction
                    BindingOperation bindingOperation = null;
                    // All candidates are scanned so a soapAction shared by two operations is
                    // detected.
                    for (Iterator bit = doclitBindingOperations.iterator(); bit.hasNext();) {
                        BindingOperation bo = (BindingOperation) bit.next();
                        SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bo);
                        if (soapOperation != null && soapAction.equals(soapOperation.getSoapActionURI())) {
                            cat.debug("     found binding operation " + bo.getName());
                            // A second match makes the choice ambiguous; the return leaves
                            // lastBindingOperation null.
                            if (bindingOperation != null) {
                                cat.debug("   > FAIL: multiple candidates");
                                listener.assertionFailed(envelope, assertion, null, new L10n(
                                        "validation.validator.soap.multiple-operations-for-soap-action").arg(
                                        soapAction), null, null);
                                return;
                            }
                            bindingOperation = bo;
                        }
                    }

                    if (bindingOperation == null) {
                        cat.debug("   > FAIL: no binding operation for SOAPAction");
                        listener.assertionFailed(envelope, assertion, null, new L10n(
                                "validation.validator.soap.cannot-detect-operation"), null, null);
                    }
                    // Null when nothing matched, in which case the failure was just reported.
                    lastBindingOperation = bindingOperation;
                    return;
                }
            }

            // SOAPAction was not specified, choose operation by matching
            // elements in the SOAP body
            lastBindingOperation = WSDLUtils.getBindingMatchedModeDocument(messageType, bodyQNames,
                    doclitBindingOperations);

            // Body-element matching takes the message type, so a request is matched against inputs
            // and a response against outputs as that helper decides.
            if (lastBindingOperation == null) {
                cat.debug("   > FAIL: unable to detect binding operation from body elements");
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.cannot-detect-operation"), null, null);
            } else {
                cat.debug("     found binding operation " + lastBindingOperation.getName());
            }
        }

        /**
         * Validates the envelope header element named by one soap:header and then its header
         * faults recursively. It returns false only for definition problems; schema errors go to
         * errorHandler.
         */
        private boolean validateHeader(Resource envelope, SOAPHeader header, List headerElements, List headerQNames) {
            QName msgQName = header.getMessage();
            String partName = header.getPart();
            cat.debug("     validating header " + msgQName + " / " + partName);

            // Non-literal (encoded) headers are not checked and count as passing.
            if (!"literal".equals(header.getUse())) {
                cat.debug("     - not literal");
                return true; // encoded
            }

            // lastMessages is keyed by message QName and covers the messages built from the whole
            // definition.
            Message msg = (Message) lastMessages.get(msgQName);
            if (msg == null) {
                cat.debug("     - FAIL: undefined message " + msgQName);
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.undefined-message").arg(msgQName), null, null);
                return false;
            }
            Part part = msg.getPart(partName);
            if (part == null) {
                cat.debug("     - FAIL: undefined part" + partName);
                listener.assertionFailed(envelope, assertion, null, new L10n(
                        "validation.validator.soap.undefined-message-part").arg(msgQName).arg(partName), null, null);
                return false;
            }

            QName partEQN = part.getElementName();
            if (partEQN == null) {
                cat.debug("     - part not defined by element");
                return true; // no element to validate
            }
            // A header declared in the binding but absent from the envelope is not a failure.
            int idx = headerQNames.indexOf(partEQN);
            if (idx < 0) {
                cat.debug("     - header not in message");
            } else {
                // Removing the matched element from both lists keeps them aligned and stops a
                // later soap:header or header fault with the same element from matching it again.
                headerQNames.remove(idx);
                Element e = (Element) headerElements.remove(idx);

                // A copy in a new document has the SOAP actor and mustUnderstand attributes
                // removed, so the part's schema is not checked against these SOAP-defined
                // attributes and the envelope DOM stays unchanged.
                try {
                    // clone if it has the actor or mustUnderstand attribute
                    if (DOMHelper.getAttribute(e, XMLConstants.Attribute.SOAP_ACTOR, false) != null
                            || DOMHelper.getAttribute(e, XMLConstants.Attribute.SOAP_MUST_UNDERSTAND, false) != null) {
                        cat.debug("       need to clone");
                        Document doc = DOMHelper.createEmptyDocument();
                        e = DOMHelper.importElement(doc, null, e);
                        e.removeAttributeNS(XMLConstants.Attribute.SOAP_ACTOR.getNamespaceURI(),
                                XMLConstants.Attribute.SOAP_ACTOR.getLocalPart());
                        e.removeAttributeNS(XMLConstants.Attribute.SOAP_MUST_UNDERSTAND.getNamespaceURI(),
                                XMLConstants.Attribute.SOAP_MUST_UNDERSTAND.getLocalPart());
                    }
                } catch (XMLException exc) {
                    listener.assertionImplementationError(envelope, assertion, exc);
                    return false;
                }

                // Validates the copy when it was made, otherwise the element from the envelope.
                validateElementBySchema(envelope, e);
            }
            // process header faults
            List faults = header.getSOAPHeaderFaults();
            // A header fault whose element is present is consumed and validated like a header; the
            // results are combined with &=.
            boolean ok = true;
            // Each soapbind:headerfault becomes a SOAPHeader with the same message, part and use,
            // so validateHeader handles it.
            for (Iterator it = faults.iterator(); it.hasNext();) {
                SOAPHeaderFault hf = (SOAPHeaderFault) it.next();
                // validated as a header (without header faults of its own)
                SOAPHeader fh = new SOAPHeaderImpl();
                fh.setMessage(hf.getMessage());
                fh.setPart(hf.getPart());
                fh.setUse(hf.getUse());
                ok &= validateHeader(envelope, fh, headerElements, headerQNames);
            }
            return ok;
        }

        /**
         * Checks a fault detail element against the operation's literal soap:faults. A fault
         * element that matches no part is not a failure; the return is false only when a fault
         * definition is broken.
         */
        private boolean validateFault(Resource envelope, Element fe) {
            boolean ok = true;
            // Fault elements are matched by their QName against each fault message's part element.
            QName fqn = DOMHelper.getElementName(fe);
            cat.debug("     validating fault element " + fqn);

            // Every binding fault of the current operation is examined, so one detail element may
            // be checked against several faults.
            for (Iterator bfit = lastBindingOperation.getBindingFaults().values().iterator(); bfit.hasNext();) {
                BindingFault bf = (BindingFault) bfit.next();

                for (Iterator eeit = bf.getExtensibilityElements().iterator(); eeit.hasNext();) {
                    Object ee = eeit.next();
                    if (ee instanceof SOAPFault) {
                        SOAPFault sf = (SOAPFault) ee;
                        // Encoded faults are skipped and count as passing.
                        if (!"literal".equals(sf.getUse())) {
                            cat.debug("     - not literal");
                            continue;
                        }

                        // soap:fault is resolved by name to the portType operation's wsdl:fault.
                        Fault f = lastBindingOperation.getOperation().getFault(sf.getName());
                        if (f == null) {
                            cat.debug("     - FAIL: wsdl:fault " + sf.getName() + " undefined");
                            listener.assertionFailed(envelope, assertion, null, new L10n(
                                    "validation.validator.soap.undefined-fault").arg(lastBindingOperation.getName())
                                    .arg(sf.getName()), null, null);
                            ok = false;
                            // break leaves only this binding fault's extensibility elements; the
                            // outer loop continues with the next binding fault.
                            break;
                        }

                        Message msg = f.getMessage();
                        if (msg == null) {
                            cat.debug("     - FAIL: undefined message for fault " + f.getName());
                            listener.assertionFailed(envelope, assertion, null, new L10n(
                                    "validation.validator.soap.undefined-fault-message").arg(lastBindingOperation
                                    .getName()).arg(f.getName()), null, null);
                            ok = false;
                            break;
                        }

                        List parts = msg.getOrderedParts(null);
                        // A literal fault message must have exactly one part, e.g. a message with
                        // two parts fails here.
                        if (parts.size() != 1) {
                            cat.debug("     - FAIL: just single part expected, was " + parts.size());
                            listener.assertionFailed(envelope, assertion, null, new L10n(
                                    "validation.validator.soap.bad-fault-part-count").arg(msg.getQName()).arg(
                                    parts.size()), null, null);
                            ok = false;
                            break;
                        }

                        Part part = (Part) parts.get(0);
                        QName partEQN = part.getElementName();
                        // A part defined by type cannot be matched by element name, so this
                        // binding fault is skipped without failing.
                        if (partEQN == null) {
                            cat.debug("     - part not defined by element");
                            break;
                        }
                        cat.debug("       considering part with element " + partEQN);

                        // Only the matching fault's part triggers schema validation of the detail
                        // element.
                        if (fqn.equals(partEQN)) {
                            cat.debug("     - found part for fault element");
                            validateElementBySchema(envelope, fe);
                        }
                    }
                }
            }
            return ok;
        }

        /**
         * Try to validate the element using the known WSDL catalog
         */
        private void validateElementBySchema(Resource source, Element element) {
            // Schema errors are not returned; they go to errorHandler and are picked up through
            // isCorrect() by the caller.
            try {
                // The element is imported into a new document so adding schemaLocation leaves the
                // envelope unchanged.
                Document doc = DOMHelper.createEmptyDocument();
                element = DOMHelper.importElement(doc, null, element);
                // add schemaLocation attribute
                DOMHelper.setAttribute(element, new QName("http://www.w3.org/2001/XMLSchema-instance",
                        "schemaLocation"), lastCatalog);

                // Errors reported by the handler during this parse carry this XPointer, because
                // parse positions are ignored.
                errorHandler.setErrorXPointer(new XPointer(element).toString());

                // let the SAX parser parse a String (this may be memory
                // expensive)
                InputSource is = new InputSource(source.getURI());
                // The source URI is the SAX system id, used when relative references are resolved;
                // the content is the serialized copy.
                is.setCharacterStream(new StringReader(DOMHelper.serialize(element, false, false)));
                // The parsed document is discarded; only the handler's error state matters.
                parser.parse(is);
            } catch (IOException e) {
                listener.assertionImplementationError(source, assertion, e);
            } catch (SAXException e) {
                // This is a reference comparison with the handler's marker message; it picks out
                // exceptions thrown after the handler already reported the error, which must not
                // be reported again.
                if (e.getMessage() != XMLErrorHandler.REPORTED_EXCEPTION) {
                    // other than already reported
                    listener.assertionImplementationError(source, assertion, e);
                }
            } catch (XMLException e) {
                listener.assertionImplementationError(source, assertion, e);
            }
        }

    }
}
