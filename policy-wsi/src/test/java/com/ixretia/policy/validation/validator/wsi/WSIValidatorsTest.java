/*
 * Runs the validation engine in process against the shipped WS-I Basic Profile policy and the test
 * files, checking each run's result code, passed-assertion count and text report. The policy is
 * loaded and resolved once for the class and shared by all tests. Each call to validate overwrites
 * the passed count, which the test reads right after it.
 */
package com.ixretia.policy.validation.validator.wsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.ValidationContextImpl;
import com.ixretia.policy.validation.ValidationEngine;
import com.ixretia.policy.validation.listeners.ValidationToStreamListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WS-I validators run by the engine against the shipped policy local/policies/wsi-basic-profile.xml.
 */
public class WSIValidatorsTest {

    private static TechnicalPolicy policy;

    private int passed;

    /**
     * File.toURI ends an existing directory's URI with a slash, so the store locations can be
     * built by appending folder names. Resolving against the shipped assertions must return an
     * empty collection before any test runs.
     */
    @BeforeClass
    public static void loadPolicy() throws Exception {
        String local = new File("../local").getCanonicalFile().toURI().toString();
        TechnicalPolicyStore tpStore = TechnicalPolicyStore.getInstance(local + "policies/");
        policy = tpStore.get(local + "policies/wsi-basic-profile.xml", true, null);
        assertTrue(policy.resolve(AssertionStore.getInstance(local + "assertions/"), tpStore, null, true).isEmpty());
    }

    /**
     * Validates a file of src/test/resources/wsi like the validate command does.
     *
     * @return the text report
     */
    private String validate(String file, int expectedResult) throws Exception {
        // The listener prints the report as UTF-8. Its statistics give the passed count and,
        // through evaluateResult, the result code compared with expectedResult.
        String uri = new File("src/test/resources/wsi", file).getCanonicalFile().toURI().toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ValidationToStreamListener listener = new ValidationToStreamListener(new PrintStream(out, true, "UTF-8"), "file:");
        ValidationEngine.validate(uri, new TechnicalPolicy[] {policy},
            new ValidationContextImpl(null, new ResourceLocatorImpl(null, null, true)), listener);
        passed = listener.getStatistics().getPassedAssertionsCount();
        assertEquals(expectedResult, ValidationEngine.evaluateResult(listener.getStatistics()).getResultCode());
        return out.toString("UTF-8");
    }

    @Test
    public void wsdlMeetingTheCheckedRequirementsIsCompliant() throws Exception {
        // good.wsdl passes three assertions, and none is reported as FAILED.
        String report = validate("good.wsdl", 4);
        assertEquals(3, passed);
        assertFalse(report, report.contains("FAILED"));
    }

    @Test
    public void wsdlWithAnotherTransportFailsAtItsBinding() throws Exception {
        String report = validate("bad.wsdl", 3);
        assertTrue(report, report.contains("FAILED WS-I BP2404: SOAP over HTTP: ")
            && report.contains("bad.wsdl (line 19): The transport of the soapbind:binding is not SOAP over HTTP")
            && report.contains("names the transport http://schemas.xmlsoap.org/soap/smtp"));
        assertEquals(2, passed);
    }

    @Test
    public void uncheckedAssertionIsNotApplicable() throws Exception {
        // The assertion that good.wsdl gives no case for is listed as N/A rather than left out.
        assertTrue(validate("good.wsdl", 4).contains("N/A WS-I BP2406: literal use: "));
    }

    @Test
    public void soap11MessageIsCompliant() throws Exception {
        // Nothing at all is printed for this message, and one assertion passes.
        assertEquals("", validate("request.xml", 4).trim());
        assertEquals(1, passed);
    }

    @Test
    public void soap12MessageFailsTheEnvelopeRequirement() throws Exception {
        // A SOAP 1.2 envelope root fails BP1201, and the message quotes its qualified name.
        String report = validate("bad-request.xml", 3);
        assertTrue(report, report.contains("FAILED WS-I BP1201: SOAP 1.1 envelope: ")
            && report.contains("{http://www.w3.org/2003/05/soap-envelope}Envelope, not a SOAP 1.1 Envelope"));
    }

    @Test
    public void conversationChecksEachMessage() throws Exception {
        // The failure names bad-request.xml, so it is traced to that message of the conversation;
        // one assertion passes.
        String report = validate("conversation.xml", 3);
        assertEquals(1, passed);
        assertTrue(report, report.contains("FAILED WS-I BP1201: SOAP 1.1 envelope: ")
            && report.contains("bad-request.xml"));
    }
}
