/*
 * Validates two kinds of repository document and checks that the documents they contain or point
 * to are validated as well. The REST resource template has two slots: the href of its WSDL
 * definition and the xml:base of its data note. The UDDI template has a slot for a service child
 * and a slot for the content of a binding template. Each test writes the referenced files and
 * defines assertions through the base class. It then counts passes for a good document and checks
 * the hint, document and line of each failure for a bad one.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.listeners.ValidationCacheListener;

/**
 * Repository documents: a REST resource (the Rest processor adds its definitions and its content)
 * and a UDDI businessEntity (the UDDI processor adds its services and their binding templates).
 */
public class RepositorySourcesTest extends EngineTestSupport {

    /**
     * The first %s is the definition href, a relative name that resolves beside the resource file
     * in the temporary folder; the second %s is the content document's URI, set as the xml:base of
     * the note.
     */
    private static final String RESOURCE = "<rest:resource xmlns:rest='http://ixretia.com/2005/05/soa/resource'"
        + " xmlns:a='http://ixretia.com/2005/05/soa/model/artifact' xmlns:g='http://ixretia.com/2005/05/soa/model/propertyGroup'"
        + " xmlns:p='http://ixretia.com/2005/05/soa/model/property' xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
        + "  <rest:metadata revision='2' path='/services/quote' uuid='u-1'/>\n"
        + "  <rest:descriptor><a:businessServiceArtifact>\n"
        + "    <g:nameGroup><p:name>Quote service</p:name></g:nameGroup>\n"
        + "    <g:definitionGroup><p:definition xlink:href='%s'/></g:definitionGroup>\n"
        + "  </a:businessServiceArtifact></rest:descriptor>\n"
        + "  <rest:data><note xml:base='%s'/></rest:data>\n"
        + "</rest:resource>\n";

    private static final String ENTITY = "<businessEntity xmlns='urn:uddi-org:api_v2' businessKey='k1'>\n"
        + "  <name>Acme</name>\n  <businessServices>\n"
        + "    <businessService serviceKey='s1'>\n      %s\n      <bindingTemplates>\n"
        + "        <bindingTemplate bindingKey='b1'>%s</bindingTemplate>\n"
        + "      </bindingTemplates>\n    </businessService>\n"
        + "  </businessServices>\n</businessEntity>\n";

    @Test
    public void restResourceWithDefinitionAndContent() throws Exception {
        file("quote.wsdl", SchemaAndWsdlDialectsTest.abstractWsdl("get"));
        // This abstract WSDL differs only in the name it passes; the expected hint shows that gte
        // is not a defined element.
        file("bad-quote.wsdl", SchemaAndWsdlDialectsTest.abstractWsdl("gte"));
        // Each service WSDL refers to its abstract WSDL, so the bad resource reaches the bad
        // definition only through that reference.
        file("service.wsdl", SchemaAndWsdlDialectsTest.serviceWsdl("quote.wsdl"));
        file("bad-service.wsdl", SchemaAndWsdlDialectsTest.serviceWsdl("bad-quote.wsdl"));
        String content = file("note.xml", "<note>hello</note>\n");
        definition("wsdlRefs", "xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'",
            "<pm:validation sourceType='wsdl:definitions'><v:WSDLReferencesValidity/></pm:validation>");
        definition("noted", "", "<pm:validation sourceType='note'><v:XPath>/note</v:XPath></pm:validation>");
        String policy = "<ex:wsdlRefs pm:id='1'/><ex:noted pm:id='2'/>";

        // The WSDL assertion is expected to pass twice and the note assertion once, for the
        // content document.
        ValidationCacheListener good = validate(file("resource.xml", String.format(RESOURCE, "service.wsdl", content)), policy);
        assertEquals(2, passes(good, "1"));
        assertEquals(1, passes(good, "2"));

        // Identical to the good resource except for the href, which leads to the faulty WSDL.
        String bad = file("bad-resource.xml", String.format(RESOURCE, "bad-service.wsdl", content));
        List<ErrorAssertionItem> failures = failures(validate(bad, policy), "1");
        assertEquals(2, failures.size());
        ErrorAssertionItem failure = failures.get(0);
        assertEquals("Element {urn:q}gte of part body of message {urn:q}getIn is not defined.", failure.getErrorHint());
        // The failure names the referenced bad-quote.wsdl, not the resource file, so positions
        // belong to the document where the fault lies.
        assertTrue(failure.getErrorDocument().getURI(), failure.getErrorDocument().getURI().endsWith("/bad-quote.wsdl"));
        assertEquals(Integer.valueOf(6), failure.getErrorLine());
    }

    @Test
    public void uddiBusinessEntityWithServicesAndBindingTemplates() throws Exception {
        definition("serviceNamed", "xmlns:u='urn:uddi-org:api_v2'",
            "<pm:validation sourceType='u:businessService'><v:XPath>/u:businessService/u:name</v:XPath></pm:validation>");
        definition("accessPoint", "xmlns:u='urn:uddi-org:api_v2'",
            "<pm:validation sourceType='u:bindingTemplate'><v:XPath>/u:bindingTemplate/u:accessPoint</v:XPath></pm:validation>");
        String policy = "<ex:serviceNamed pm:id='1'/><ex:accessPoint pm:id='2'/>";

        ValidationCacheListener good = validate(file("entity.xml", String.format(ENTITY, "<name>Quote</name>",
            "<accessPoint URLType='http'>http://localhost/quote</accessPoint>")), policy);
        assertEquals(1, passes(good, "1"));
        assertEquals(1, passes(good, "2"));

        // An empty first slot leaves the service without a name, and the binding template holds
        // hostingRedirector instead of accessPoint, so both assertions fail.
        String bad = file("bad-entity.xml", String.format(ENTITY, "", "<hostingRedirector bindingKey='b0'/>"));
        ValidationCacheListener result = validate(bad, policy);
        ErrorAssertionItem service = failures(result, "1").get(0);
        assertEquals("The XPath expression /u:businessService/u:name does not match.", service.getErrorHint());
        // The service is part of the entity document itself, so the failure names the entity file
        // and the line of the businessService element.
        assertEquals(bad, service.getErrorDocument().getURI());
        assertEquals(Integer.valueOf(4), service.getErrorLine());
        ErrorAssertionItem binding = failures(result, "2").get(0);
        assertEquals("The XPath expression /u:bindingTemplate/u:accessPoint does not match.", binding.getErrorHint());
        assertEquals(Integer.valueOf(7), binding.getErrorLine());
    }
}
