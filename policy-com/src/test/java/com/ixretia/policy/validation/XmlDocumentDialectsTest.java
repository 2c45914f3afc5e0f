/*
 * Checks four validator kinds on small order documents: an XPath check that takes a parameter from
 * the policy assertion; an XQuery using the pm module functions and a localized message; schema
 * validation with a schema URL from the policy; and an encoding check. GOOD_ORDER has one item
 * with qty 2. BAD_ORDER has qty 1 and a non-numeric qty x, so each validator fails on it for its
 * own reason.
 */
package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixretia.policy.validation.listeners.ErrorAssertionItem;
import com.ixretia.policy.validation.listeners.ValidationCacheListener;

/**
 * XPath, XQuery, XML syntax validity and encoding assertions on plain XML documents.
 */
public class XmlDocumentDialectsTest extends EngineTestSupport {

    private static final String GOOD_ORDER = "<order xmlns='urn:o'>\n  <item qty='2'/>\n</order>\n";

    private static final String BAD_ORDER = "<order xmlns='urn:o'>\n  <item qty='1'/>\n  <item qty='x'/>\n</order>\n";

    @Test
    public void xpathAndXqueryWithTheModuleFunctions() throws Exception {
        // The variable $qty is bound from the qty attribute of the policy assertion, which is 2
        // below.
        definition("hasItem", "xmlns:o='urn:o'", "<pm:validation sourceType='o:order'>"
            + "<v:XPath>/o:order/o:item[@qty = $qty]</v:XPath></pm:validation>");
        // The query collects items whose qty cannot be cast to xs:int. It fails with message key
        // nan, filled with their count, and locates the failure at the first of them; otherwise it
        // reports success.
        definition("numeric", "", "<pm:validation><v:XQuery>"
            + "import module namespace pm = 'http://ixretia.com/2005/10/soa/policy/validation/xquery';\n"
            + "declare namespace o = 'urn:o';\n"
            + "let $bad := //o:item[not(@qty castable as xs:int)]\n"
            + "return if ($bad) then pm:assertionFailed(pm:l10n('nan', count($bad)), $bad[1]) else pm:assertionOK()"
            + "</v:XQuery></pm:validation><pm:message key='nan'>{0} item(s) without a numeric quantity</pm:message>");
        // Assertion ids 1 and 2 keep the two results apart.
        String policy = "<ex:hasItem pm:id='1' qty='2'/><ex:numeric pm:id='2'/>";

        ValidationCacheListener good = validate(file("good.xml", GOOD_ORDER), policy);
        assertEquals(1, passes(good, "1"));
        assertEquals(1, passes(good, "2"));
        assertTrue(good.getErrorAssertionItems().isEmpty());

        String bad = file("bad.xml", BAD_ORDER);
        ValidationCacheListener result = validate(bad, policy);
        ErrorAssertionItem xpath = failures(result, "1").get(0);
        // No item in the bad order has qty 2, so the XPath selects nothing.
        assertEquals("The XPath expression /o:order/o:item[@qty = $qty] does not match.", xpath.getErrorHint());
        assertEquals(bad, xpath.getErrorDocument().getURI());
        // An XPath mismatch is reported against the whole document, so it carries no line.
        assertNull(xpath.getErrorLine());
        ErrorAssertionItem xquery = failures(result, "2").get(0);
        // One item has qty x, so count($bad) is 1 and fills the {0} in the message.
        assertEquals("1 item(s) without a numeric quantity", xquery.getErrorHint());
        assertEquals("xmlns(ns1=urn:o)xpointer(/ns1:order[1]/ns1:item[2])", xquery.getErrorXptr());
        assertEquals(Integer.valueOf(3), xquery.getErrorLine());
    }

    @Test
    public void xmlSyntaxValidityAgainstTheSchemaOfTheAssertion() throws Exception {
        // The returned URI of the schema file becomes the schemaUrl attribute of the policy
        // assertion.
        String schema = file("order.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o'"
            + " elementFormDefault='qualified'>\n"
            + "  <xs:element name='order'><xs:complexType><xs:sequence><xs:element name='item' maxOccurs='unbounded'>\n"
            + "    <xs:complexType><xs:attribute name='qty' type='xs:int'/></xs:complexType>\n"
            + "  </xs:element></xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n");
        definition("valid", "", "<pm:validation><v:XMLSyntaxValidity/></pm:validation>");
        String policy = "<ex:valid pm:id='1' schemaUrl='" + schema + "'/>";

        assertEquals(1, passes(validate(file("good.xml", GOOD_ORDER), policy), "1"));

        ErrorAssertionItem failure = failures(validate(file("bad.xml", BAD_ORDER), policy), "1").get(0);
        assertEquals("cvc-datatype-valid.1.2.1: 'x' is not a valid value for 'integer'.", failure.getErrorHint());
        assertEquals(Integer.valueOf(3), failure.getErrorLine());
    }

    @Test
    public void encodingIsOneOfTheAllowed() throws Exception {
        // The allowed encodings are a space-separated list.
        definition("utf", "", "<pm:validation><v:Encoding encodings='UTF-8 UTF-16'/></pm:validation>");
        String policy = "<ex:utf pm:id='1'/>";

        assertEquals(1, passes(validate(file("utf.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<a/>\n"), policy), "1"));

        // The declared ISO-8859-1 is not in the allowed list.
        String latin = file("latin.xml", "<?xml version='1.0' encoding='ISO-8859-1'?>\n<a/>\n");
        ErrorAssertionItem failure = failures(validate(latin, policy), "1").get(0);
        assertEquals("The encoding of the document is none of the allowed encodings.", failure.getErrorHint());
        assertEquals(latin, failure.getErrorDocument().getURI());
        // An encoding failure concerns the whole document, so it has no line.
        assertNull(failure.getErrorLine());
    }
}
