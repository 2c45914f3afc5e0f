/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.EnvelopeValidator.
 */
package org.wsi.test.profile.validator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.wsi.test.analyzer.AnalyzerContext;
import org.wsi.test.log.MessageEntry;
import org.wsi.test.profile.ProfileArtifact;
import org.wsi.test.report.Entry;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.wsdl.WSDLDocument;
import org.xml.sax.InputSource;

/**
 * Validator of the envelope artifact. The stand-in checks BP1201 (the message is a SOAP 1.1 envelope: its
 * Envelope element and the Body in it are in the SOAP 1.1 namespace); the other assertions of the
 * artifact are missing input.
 */
public class EnvelopeValidator extends BaseValidator {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final List<String> CHECKED = Arrays.asList("BP1201");

    EnvelopeValidator() {
        super("envelope");
    }

    /**
     * @param context the analyzer context
     * @param artifact the envelope assertions
     * @param reportArtifact the report part
     * @param wsdlDocument the description of the messages, or null
     * @param reporter the reporter
     */
    public void init(AnalyzerContext context, ProfileArtifact artifact, ReportArtifact reportArtifact,
                     WSDLDocument wsdlDocument, DefaultReporter reporter) {
        init(artifact, reporter);
    }

    /**
     * @param entryContext the message; the entry's detail is its MessageEntry
     */
    public void validate(EntryContext entryContext) {
        Entry entry = entryContext.getEntry();
        String message = ((MessageEntry) entry.getEntryDetail()).getMessage();
        List<String> failures = new ArrayList<String>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element envelope = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(message)))
                .getDocumentElement();
            if (!isSOAP(envelope, "Envelope")) {
                failures.add("The message element is {" + envelope.getNamespaceURI() + "}"
                    + envelope.getLocalName() + ", not a SOAP 1.1 Envelope.");
            } else {
                boolean body = false;
                for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
                    body |= n instanceof Element && isSOAP((Element) n, "Body");
                }
                if (!body) {
                    failures.add("The envelope has no Body element in the namespace " + SOAP_ENV + ".");
                }
            }
        } catch (Exception e) {
            failures.add("The message is not XML: " + e.getMessage());
        }
        setResult(entry, "BP1201", failures);
        // Envelope assertions other than BP1201 get missingInput in this stub. The WS-I analyzer
        // checks them against the message.
        setMissingInput(entry, CHECKED);
        addEntry(entry);
    }

    private static boolean isSOAP(Element e, String localName) {
        return SOAP_ENV.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }
}
