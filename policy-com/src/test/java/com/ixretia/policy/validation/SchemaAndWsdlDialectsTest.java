/*
 * Tests two reference validators through the EngineTestSupport helpers: file writes a document and
 * returns its URI string, definition registers an assertion definition, validate runs a policy on
 * a document, and passes and failures read the outcome for one assertion id. Each test writes a
 * good and a bad variant that differ in a single name. The failure can only come from the followed
 * import, and it must be reported at the imported document's location. The WSDL builders are
 * static so that SoapMessageValidityTest can build the same quote service.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;

/**
 * XML schema references validity (the XSD processor follows imports) and WSDL references validity
 * (the WSDL processor follows wsdl:import and the inline schemas).
 */
public class SchemaAndWsdlDialectsTest extends EngineTestSupport {

    /**
     * These prefix declarations are pasted into the root element of both generated WSDLs, so q:,
     * xs: and soap: references in them resolve.
     */
    static final String WSDL_NS = "xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /**
     * @return a WSDL with an inline schema, a message whose part is element q:PART, a message whose part
     *         has a built-in type, and a port type
     */
    static String abstractWsdl(String part) {
        return "<wsdl:definitions " + WSDL_NS + " targetNamespace='urn:q' xmlns:q='urn:q'>\n"
            + "  <wsdl:types><xs:schema targetNamespace='urn:q' elementFormDefault='qualified'>\n"
            + "    <xs:element name='get'><xs:complexType><xs:sequence><xs:element name='sym' type='xs:string'/>"
            + "</xs:sequence></xs:complexType></xs:element>\n"
            + "  </xs:schema></wsdl:types>\n"
            + "  <wsdl:message name='getIn'>\n"
            + "    <wsdl:part name='body' element='q:" + part + "'/>\n"
            + "  </wsdl:message>\n"
            + "  <wsdl:message name='note'><wsdl:part name='text' type='xs:string'/></wsdl:message>\n"
            + "  <wsdl:portType name='Quote'><wsdl:operation name='get'><wsdl:input message='q:getIn'/>"
            + "</wsdl:operation></wsdl:portType>\n"
            + "</wsdl:definitions>\n";
    }

    /**
     * @return a WSDL importing the given one, with a document/literal SOAP binding of its port type
     */
    static String serviceWsdl(String imported) {
        // The location is written as given, so a relative name resolves against this document's
        // own URI. The binding's type q:Quote exists only in the imported WSDL, so checking it
        // requires following the import. The soapAction urn:get is the value
        // SoapMessageValidityTest sends in its SOAPAction header.
        return "<wsdl:definitions " + WSDL_NS + " targetNamespace='urn:s' xmlns:q='urn:q'>\n"
            + "  <wsdl:import namespace='urn:q' location='" + imported + "'/>\n"
            + "  <wsdl:binding name='QuoteSoap' type='q:Quote'>\n"
            + "    <soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>\n"
            + "    <wsdl:operation name='get'><soap:operation soapAction='urn:get'/>"
            + "<wsdl:input><soap:body use='literal'/></wsdl:input></wsdl:operation>\n"
            + "  </wsdl:binding>\n"
            + "</wsdl:definitions>\n";
    }

    @Test
    public void schemaReferencesValidityOfImportedSchemas() throws Exception {
        // The %s placeholder takes the schemaLocation of the imported types schema, and element q
        // uses its type t:qty.
        String schema = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:m' xmlns:t='urn:t'>\n"
            + "  <xs:import namespace='urn:t' schemaLocation='%s'/>\n  <xs:element name='q' type='t:qty'/>\n</xs:schema>\n";
        // The %s placeholder is the local name of the built-in base type, so int gives a valid
        // restriction and integr one that cannot be resolved.
        String types = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>\n"
            + "  <xs:simpleType name='qty'><xs:restriction base='xs:%s'/></xs:simpleType>\n</xs:schema>\n";
        file("types.xsd", String.format(types, "int"));
        file("bad-types.xsd", String.format(types, "integr"));
        // The second argument declares the xs prefix used by the sourceType value.
        definition("schemaRefs", "xmlns:xs='http://www.w3.org/2001/XMLSchema'",
            "<pm:validation sourceType='xs:schema'><v:XMLSchemaReferencesValidity/></pm:validation>");
        String policy = "<ex:schemaRefs pm:id='1'/>";

        // Only one pass is counted here, although the import is followed; in the WSDL test below,
        // the imported document adds a second pass.
        assertEquals(1, passes(validate(file("main.xsd", String.format(schema, "types.xsd")), policy), "1"));

        String bad = file("bad-main.xsd", String.format(schema, "bad-types.xsd"));
        ErrorAssertionItem failure = failures(validate(bad, policy), "1").get(0);
        // The hint is also the assertion message, so a mismatch shows the actual text.
        assertTrue(failure.getErrorHint(), failure.getErrorHint().startsWith("src-resolve.4.2: Error resolving component 'xs:integr'."));
        // The error belongs to the imported schema. Its URI is the bad main URI with the file name
        // swapped.
        assertEquals(bad.replace("bad-main.xsd", "bad-types.xsd"), failure.getErrorDocument().getURI());
        assertEquals(Integer.valueOf(2), failure.getErrorLine());
    }

    @Test
    public void wsdlReferencesValidityAcrossImportAndInlineSchema() throws Exception {
        // The two abstract WSDLs differ only in the part element, get against gte.
        file("quote.wsdl", abstractWsdl("get"));
        file("bad-quote.wsdl", abstractWsdl("gte"));
        definition("wsdlRefs", "xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'",
            "<pm:validation sourceType='wsdl:definitions'><v:WSDLReferencesValidity/></pm:validation>");
        String policy = "<ex:wsdlRefs pm:id='1'/>";

        // the service WSDL and the imported one
        assertEquals(2, passes(validate(file("service.wsdl", serviceWsdl("quote.wsdl")), policy), "1"));

        String bad = file("bad-service.wsdl", serviceWsdl("bad-quote.wsdl"));
        List<ErrorAssertionItem> failures = failures(validate(bad, policy), "1");
        assertEquals(2, failures.size()); // reported for the importing and for the imported WSDL
        for (ErrorAssertionItem failure : failures) {
            assertEquals("Element {urn:q}gte of part body of message {urn:q}getIn is not defined.", failure.getErrorHint());
            // Both failures point into the imported document, because that is where the undefined
            // element is referenced.
            assertEquals(bad.replace("bad-service", "bad-quote"), failure.getErrorDocument().getURI());
            assertEquals(Integer.valueOf(6), failure.getErrorLine());
        }
    }
}
