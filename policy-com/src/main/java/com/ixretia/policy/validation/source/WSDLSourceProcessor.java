/*
 * Queues the parts of a WSDL definitions document for further processing. Each XML Schema element
 * inside the first types section is queued as an XPointer fragment of the document's own URI. Each
 * import location is queued after being resolved against that URI. Resources of other types are
 * ignored, and the collection receives only URI strings; nothing here loads or checks them.
 */
package com.ixretia.policy.validation.source;

import com.ixretia.policy.validation.ValidationConstants;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Element;

/**
 * WSDL source processor. Extracts schema elements from types and import
 * locations from definitions elements.
 */
public class WSDLSourceProcessor implements SourceProcessor {

   /**
    * context is not used.
    */
   public void process(Resource source, SourceCollection collection, ValidationContext context)
      throws ResourceException, XMLException {
      // process WSDL only
      if (!source.supportsType(ValidationConstants.SourceType.WSDL_DEFINITIONS)) {
         return;
      }
      String uri = source.getURI();
      // URI.create throws IllegalArgumentException on a malformed source URI, before anything is
      // queued.
      URI baseURI = URI.create(uri);
      Element definitions = source.getContentAsXML();
      List types = DOMHelper.getElements(definitions, XMLConstants.Element.WSDL_TYPES);
      if (!types.isEmpty()) {
        // schema
        Element typesEl = (Element) types.get(0);
        List schemas = DOMHelper.getElements(typesEl);
        for (Iterator itrSchema = schemas.iterator(); itrSchema.hasNext();) {
            Element schema = (Element) itrSchema.next();
            QName qn = DOMHelper.getElementName(schema);
            // Children of types that aren't schema elements in the 2001, 2000 or 1999 namespace,
            // such as documentation, are skipped.
            if (qn.equals(XMLConstants.Element.XSD_2001_SCHEMA) ||
                qn.equals(XMLConstants.Element.XSD_2000_SCHEMA) ||
                qn.equals(XMLConstants.Element.XSD_1999_SCHEMA)) {
                collection.addSource(XPointerHelper.appendToURL(uri, new XPointer(schema)));
            }
        }
      }
      // import
      List imports = DOMHelper.getElements(definitions, XMLConstants.Element.WSDL_IMPORT);
      for (Iterator itrImport = imports.iterator(); itrImport.hasNext();) {
         Element e = (Element) itrImport.next();
         // An import without a location attribute yields null here and is skipped.
         String location = DOMHelper.getAttribute(e, XMLConstants.Attribute.WSDL_IMPORT_LOCATION, false);
         if (location != null) {
            // Relative locations resolve against the WSDL's own URI: base dir/a/svc.wsdl with
            // location ../x/t.xsd gives dir/x/t.xsd, and normalize removes any leftover . and ..
            // segments.
            collection.addSource(baseURI.resolve(location).normalize().toString());
         }
      }
   }
}
