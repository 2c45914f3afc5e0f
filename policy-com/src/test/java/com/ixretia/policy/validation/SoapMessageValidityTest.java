/*
 * Validates SOAP envelopes carried in msg:conversation documents against the service WSDL that
 * SchemaAndWsdlDialectsTest builds. setUp writes both WSDLs, a good envelope and a bad one,
 * message documents pointing at each, and the soap definition. Each test then writes a
 * conversation with one referenced message and one inline message, so a conversation yields two
 * results. The last test validates a message document on its own and expects only not-applicable
 * lines from the stream listener.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.listeners.ValidationToStreamListener;

/**
 * SOAP message validity of conversations against the WSDL of their messages (the Builtin processor
 * reads conversation and message documents).
 */
public class SoapMessageValidityTest extends EngineTestSupport {

    private static final String MSG_NS = "xmlns:msg='http://ixretia.com/2005/10/soa/messaging'";

    /**
     * The %s placeholder is extra content after sym inside get. Empty keeps the envelope valid; x
     * breaks the get sequence, which allows only sym.
     */
    private static final String ENVELOPE = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>\n"
        + "  <get xmlns='urn:q'><sym>HPQ</sym>%s</get>\n</e:Body></e:Envelope>\n";

    /**
     * The transport headers carry SOAPAction urn:get, which matches the soap:operation of the
     * binding. The %s placeholder is the href of the envelope document.
     */
    private static final String MESSAGE = "<msg:message " + MSG_NS + ">\n"
        + "  <msg:transportHeaders>POST /quote HTTP/1.1\nSOAPAction: \"urn:get\"</msg:transportHeaders>\n"
        + "  <msg:description href='service.wsdl'/>\n  <msg:content href='%s'/>\n</msg:message>\n";

    /** a referenced message document, and an inline message without transport headers */
    private static final String CONVERSATION = "<msg:conversation " + MSG_NS + ">\n  <msg:messageReference href='%s'/>\n"
        + "  <msg:message><msg:description href='service.wsdl'/><msg:content>%s</msg:content></msg:message>\n"
        + "</msg:conversation>\n";

    /**
     * The ex:soap element refers to the definition registered in setUp under the name soap.
     */
    private static final String POLICY = "<ex:soap pm:id='1'/>";

    @Before
    public void setUp() throws Exception {
        // The imported WSDL is written first, because service.wsdl points to quote.wsdl by
        // relative location.
        file("quote.wsdl", SchemaAndWsdlDialectsTest.abstractWsdl("get"));
        file("service.wsdl", SchemaAndWsdlDialectsTest.serviceWsdl("quote.wsdl"));
        file("envelope.xml", String.format(ENVELOPE, ""));
        file("bad-envelope.xml", String.format(ENVELOPE, "<x/>"));
        file("request.xml", String.format(MESSAGE, "envelope.xml"));
        file("bad-request.xml", String.format(MESSAGE, "bad-envelope.xml"));
        // The empty second argument and the missing sourceType mean no prefix needs declaring.
        definition("soap", "", "<pm:validation><v:SOAPMessageValidity/></pm:validation>");
    }

    @Test
    public void messagesOfConversationMatchTheirWsdl() throws Exception {
        // The first %s is the href of the referenced message; the second is the inline envelope.
        String good = file("conversation.xml", String.format(CONVERSATION, "request.xml", String.format(ENVELOPE, "")));
        // Two passes: one for the referenced message and one for the inline one.
        assertEquals(2, passes(validate(good, POLICY), "1"));

        String bad = file("bad-conversation.xml", String.format(CONVERSATION, "bad-request.xml", String.format(ENVELOPE, "<x/>")));
        List<ErrorAssertionItem> failures = failures(validate(bad, POLICY), "1");
        assertEquals(2, failures.size());
        String hint = "cvc-complex-type.2.4.d: Invalid content was found starting with element 'x'. No child element is expected at this point.";
        // The referenced message is reported in its envelope file, located by an XPointer to get,
        // and without a line number.
        ErrorAssertionItem referenced = failures.get(0);
        assertEquals(hint, referenced.getErrorHint());
        assertEquals(bad.replace("bad-conversation", "bad-envelope"), referenced.getErrorDocument().getURI());
        assertEquals("xmlns(ns1=urn:q)xpointer(/ns1:get[1])", referenced.getErrorXptr());
        assertNull(referenced.getErrorLine());
        ErrorAssertionItem inline = failures.get(1);
        assertEquals(hint, inline.getErrorHint());
        assertEquals(bad, inline.getErrorDocument().getURI());
        assertEquals(Integer.valueOf(3), inline.getErrorLine());
    }

    @Test
    public void httpBindingAndHeaderFaultsBesideAndUnknownSoapAction() throws Exception {
        // A soap:header with a headerfault and a second, HTTP GET binding of the same port type
        // are added. The good conversation must still pass with them present.
        file("service.wsdl", SchemaAndWsdlDialectsTest.serviceWsdl("quote.wsdl")
            .replace("<soap:body use='literal'/>", "<soap:body use='literal'/><soap:header message='q:getIn' part='body'"
                + " use='literal'><soap:headerfault message='q:getIn' part='body' use='literal'/></soap:header>")
            .replace("</wsdl:definitions>", "<wsdl:binding name='QuoteGet' type='q:Quote' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'>"
                + "<http:binding verb='GET'/><wsdl:operation name='get'><http:operation location='/get'/>"
                + "<wsdl:input><http:urlEncoded/></wsdl:input></wsdl:operation></wsdl:binding>\n</wsdl:definitions>"));
        String good = file("conversation.xml", String.format(CONVERSATION, "request.xml", String.format(ENVELOPE, "")));
        assertEquals(2, passes(validate(good, POLICY), "1"));

        // Only the referenced message gets the changed SOAPAction, urn:other, which matches no
        // soap:operation. The inline message has no transport headers and is not among the
        // failures.
        file("other-request.xml", String.format(MESSAGE, "envelope.xml").replace("urn:get", "urn:other"));
        String other = file("other-conversation.xml", String.format(CONVERSATION, "other-request.xml", String.format(ENVELOPE, "")));
        List<ErrorAssertionItem> failures = failures(validate(other, POLICY), "1");
        assertEquals(1, failures.size());
        assertEquals("Cannot detect the operation of the message.", failures.get(0).getErrorHint());
    }

    @Test
    public void messageDocumentAloneIsNotApplicable() throws Exception {
        // The listener prints one line per result into this buffer as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String request = file("request.xml", String.format(MESSAGE, "envelope.xml"));
        validate(request, POLICY, new ValidationToStreamListener(new PrintStream(out, true, "UTF-8"), "file:"));
        // The listener writes document URIs without the given prefix, so the expected path is the
        // request URI minus file:.
        String path = request.substring("file:".length());
        // the message and the envelope that the Builtin processor added: the validator acts on conversations only
        assertEquals("N/A soap: " + path + "\nN/A soap: " + path.replace("request", "envelope"),
            out.toString("UTF-8").trim().replace(System.lineSeparator(), "\n"));
    }
}
