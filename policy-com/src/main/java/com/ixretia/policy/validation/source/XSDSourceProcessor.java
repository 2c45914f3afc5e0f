/*
 * Follows an XML Schema's import and include elements to further schema documents, queuing each
 * schemaLocation resolved against the schema's own URI. Both element names are looked up in the
 * root's namespace, so 2001, 2000 and 1999 schemas take the same path; other resource types are
 * ignored.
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
import org.w3c.dom.Element;

/**
 * XML Schema source processor. Extracts import and include elements from schema
 * resources.
 */
public class XSDSourceProcessor implements SourceProcessor {

   public void process(Resource source, SourceCollection collection, ValidationContext context)
      throws ResourceException, XMLException {
      // process schemas only
      if (!(source.supportsType(ValidationConstants.SourceType.XSD_2001_SCHEMA)
         || source.supportsType(ValidationConstants.SourceType.XSD_2000_SCHEMA)
         || source.supportsType(ValidationConstants.SourceType.XSD_1999_SCHEMA))) {
         return;
      }
      URI baseURI = URI.create(source.getURI());
      Element schema = source.getContentAsXML();
      String nsURI = schema.getNamespaceURI();
      List imports = DOMHelper.getElements(schema, new QName(nsURI, "import"));
      List includes = DOMHelper.getElements(schema, new QName(nsURI, "include"));
      // Merging lets one loop handle both kinds, with imports queued before includes; addAll needs
      // the list returned by getElements to be modifiable.
      imports.addAll(includes);
      for (Iterator itrImport = imports.iterator(); itrImport.hasNext();) {
         Element e = (Element) itrImport.next();
         // An import that gives only a namespace and no schemaLocation returns null here and is
         // skipped.
         String location = DOMHelper.getAttribute(e, XMLConstants.Attribute.XSD_SCHEMA_LOCATION, false);
         if (location != null) {
            // For example, base s/a.xsd with location ./b.xsd resolves to s/b.xsd.
            collection.addSource(baseURI.resolve(location).normalize().toString());
         }
      }
   }

}
