/*
 * Expands a UDDI business service or business entity resource into further sources. A service
 * yields its bindingTemplate elements and an entity yields its businessService elements, each
 * queued as the resource URI with an XPointer to that element appended. process picks the
 * container and child element names from the resource's supported type, and processSource finds
 * those two levels of elements using the root's own namespace, so v2 and v3 documents share one
 * path. Resources of any other type add nothing to the collection.
 */
package com.ixretia.policy.validation.source;

import com.ixretia.policy.validation.ValidationConstants;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Element;

/**
 * UDDI source processor. Extracts bindingTemplate elements from businessService
 * and businessService elements from businessEntity resources.
 */
public class UDDISourceProcessor implements SourceProcessor {

   /**
    * The service check runs first, so a resource that reports both a service and an entity type is
    * handled only as a service; context is not used.
    */
   public void process(Resource source, SourceCollection collection, ValidationContext context)
      throws ResourceException, XMLException, CredentialsException {
      // process businessService
      if (source.supportsType(ValidationConstants.SourceType.UDDI_V2_BUSINESS_SERVICE) ||
         source.supportsType(ValidationConstants.SourceType.UDDI_V3_BUSINESS_SERVICE)) {
         processSource(source, collection, "bindingTemplates", "bindingTemplate");
      } else { // process businessEntity
         if (source.supportsType(ValidationConstants.SourceType.UDDI_V2_BUSINESS_ENTITY) ||
            source.supportsType(ValidationConstants.SourceType.UDDI_V3_BUSINESS_ENTITY)) {
            processSource(source, collection, "businessServices", "businessService");
         }
      }
   }

   /**
    * Works on two levels: each containerName element under the root, then each childName element
    * inside that container. Both names are qualified with the root element's namespace, which lets
    * the same call serve v2 and v3 documents whose namespaces differ.
    */
   private static void processSource(Resource source, SourceCollection collection, String containerName, String childName)
      throws XMLException {

      Element root = source.getContentAsXML();
      String uri = source.getURI();
      String ns = root.getNamespaceURI();
      for (Iterator itrServices = DOMHelper.getElements(root,
              new QName(ns, containerName)).iterator(); itrServices.hasNext();) {
         Element elServices = (Element) itrServices.next();
         for (Iterator itrService = DOMHelper.getElements(elServices,
                 new QName(ns, childName)).iterator(); itrService.hasNext();) {
            // Each child is named as a fragment of the same document, the resource URI plus an
            // XPointer to that element, rather than as a separate document.
            Element service = (Element) itrService.next();
            // add to queue
            collection.addSource(XPointerHelper.appendToURL(uri, new XPointer(service)));
         }
      }
   }
}
