/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.WSDLValidator.
 */
package org.wsi.test.profile.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;

import org.wsi.WSIException;
import org.wsi.test.analyzer.AnalyzerContext;
import org.wsi.test.profile.ProfileArtifact;
import org.wsi.test.report.EntryContainer;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.test.report.impl.EntryImpl;
import org.wsi.test.util.EntryType;
import org.wsi.wsdl.WSDLDocument;

/**
 * Validator of the description artifact. The stand-in checks these Basic Profile 1.1 assertions on every
 * binding of the WSDL document; the other assertions of the artifact are missing input:
 * <ul>
 * <li>BP2402: the binding has a soapbind:binding element;</li>
 * <li>BP2404: the transport of the soapbind:binding is SOAP over HTTP;</li>
 * <li>BP2012: the parts that the soapbind:body elements of a document-literal binding name are
 * defined with the element attribute.</li>
 * </ul>
 */
public class WSDLValidator extends BaseValidator {

    private static final String SOAP_HTTP = "http://schemas.xmlsoap.org/soap/http";

    private static final List<String> CHECKED = Arrays.asList("BP2402", "BP2404", "BP2012");

    private String wsdlURI;

    private WSDLDocument wsdlDocument;

    WSDLValidator() {
        super("definitions");
    }

    /**
     * @param context the analyzer context
     * @param artifact the description assertions
     * @param reportArtifact the report part
     * @param wsdlURI the URI of the WSDL document, used when wsdlDocument is null
     * @param wsdlDocument the WSDL document, or null
     * @param reporter the reporter
     */
    public void init(AnalyzerContext context, ProfileArtifact artifact, ReportArtifact reportArtifact,
                     String wsdlURI, WSDLDocument wsdlDocument, DefaultReporter reporter) {
        init(artifact, reporter);
        this.wsdlURI = wsdlURI;
        this.wsdlDocument = wsdlDocument;
    }

    /**
     * Checks the document.
     *
     * @return the checked document
     * @throws WSIException if the document cannot be read
     */
    public WSDLDocument validate() throws WSIException {
        if (wsdlDocument == null) {
            try {
                wsdlDocument = new WSDLDocument(wsdlURI);
            } catch (WSDLException e) {
                throw new WSIException(e.getMessage(), e);
            }
        }
        Definition definition = wsdlDocument.getDefinitions();
        EntryContainer container = new EntryContainer(definition.getDocumentBaseURI());
        // This stub checks every binding in the document, whatever WSDL element the configuration
        // names. The WS-I analyzer tests only the referenced element.
        for (Object o : definition.getBindings().values()) {
            Binding binding = (Binding) o;
            EntryImpl entry = newEntry("binding", binding.getQName().toString(), container);
            checkBinding(entry, binding);
            addEntry(entry);
        }
        EntryImpl entry = newEntry("definitions", definition.getDocumentBaseURI(), container);
        // The description assertions other than the three checked here get missingInput in this
        // stub. The WS-I analyzer evaluates them.
        setMissingInput(entry, CHECKED);
        addEntry(entry);
        return wsdlDocument;
    }

    private static EntryImpl newEntry(String type, String referenceID, EntryContainer container) {
        EntryImpl entry = new EntryImpl();
        entry.setEntryType(EntryType.getEntryType(type));
        entry.setReferenceID(referenceID);
        entry.setEntryContainer(container);
        return entry;
    }

    private void checkBinding(EntryImpl entry, Binding binding) {
        String name = binding.getQName().getLocalPart();
        SOAPBinding soapBinding = (SOAPBinding) extension(binding.getExtensibilityElements(), SOAPBinding.class);
        if (soapBinding == null) {
            setResult(entry, "BP2402", FAILED,
                Arrays.asList("Binding " + name + " has no soapbind:binding child element."), null);
            setResult(entry, "BP2404", PREREQ_FAILED, null, "BP2402");
            setResult(entry, "BP2012", PREREQ_FAILED, null, "BP2402");
            return;
        }
        setResult(entry, "BP2402", PASSED, null, null);

        List<String> failures = new ArrayList<String>();
        if (!SOAP_HTTP.equals(soapBinding.getTransportURI())) {
            failures.add("Binding " + name + " names the transport " + soapBinding.getTransportURI()
                + " instead of " + SOAP_HTTP + ".");
        }
        setResult(entry, "BP2404", failures);

        // BP2012: document-literal operations, input and output
        String bindingStyle = soapBinding.getStyle() == null ? "document" : soapBinding.getStyle();
        failures = new ArrayList<String>();
        boolean documentLiteral = false;
        for (Object o : binding.getBindingOperations()) {
            BindingOperation bo = (BindingOperation) o;
            SOAPOperation soapOperation = (SOAPOperation) extension(bo.getExtensibilityElements(), SOAPOperation.class);
            String style = soapOperation == null || soapOperation.getStyle() == null
                ? bindingStyle : soapOperation.getStyle();
            Operation operation = bo.getOperation();
            if (!"document".equals(style) || operation == null) {
                continue;
            }
            Input input = operation.getInput();
            if (bo.getBindingInput() != null && input != null) {
                documentLiteral |= checkParts(failures, bo.getName(),
                    bo.getBindingInput().getExtensibilityElements(), input.getMessage());
            }
            Output output = operation.getOutput();
            if (bo.getBindingOutput() != null && output != null) {
                documentLiteral |= checkParts(failures, bo.getName(),
                    bo.getBindingOutput().getExtensibilityElements(), output.getMessage());
            }
        }
        if (documentLiteral) {
            setResult(entry, "BP2012", failures);
        } else {
            setResult(entry, "BP2012", NOT_APPLICABLE, null, null);
        }
    }

    /**
     * Checks the parts that a literal soapbind:body names.
     *
     * @return whether the extensibility elements hold a literal soapbind:body
     */
    private static boolean checkParts(List<String> failures, String operation, List extensions, Message message) {
        SOAPBody body = (SOAPBody) extension(extensions, SOAPBody.class);
        if (body == null || !"literal".equals(body.getUse())) {
            return false;
        }
        if (message != null) {
            List names = body.getParts();
            for (Object o : message.getOrderedParts(null)) {
                Part part = (Part) o;
                if ((names == null || names.contains(part.getName())) && part.getElementName() == null) {
                    failures.add("Operation " + operation + ": part " + part.getName() + " of message "
                        + message.getQName().getLocalPart() + " is defined by a type, not by an element.");
                }
            }
        }
        return true;
    }

    private static Object extension(List extensions, Class type) {
        if (extensions != null) {
            for (Object o : extensions) {
                if (type.isInstance(o)) {
                    return o;
                }
            }
        }
        return null;
    }
}
