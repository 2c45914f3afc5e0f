/*
 * Runs WS-I checks on WSDL documents. It overrides WSIAssertionValidatorBase to parse the source
 * into a Definition, build analyzer configurations for it, create the AssertionAnalyzer, and map
 * each result back to a resource and position. Configurations cover one level of the WSDL only:
 * every port of every service, otherwise every binding, otherwise every port type, otherwise every
 * message. The resolver first picks the resource named by the entry's container. It then tries to
 * find the reported element in that resource, so the listener gets an XPointer, a line and a
 * column.
 */
package com.ixretia.policy.validation.validator.wsi;

import com.ixretia.policy.validation.util.WSDLUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.Position;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.w3c.dom.Element;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.analyzer.config.AssertionResultType;
import org.wsi.test.analyzer.config.AssertionResultsOption;
import org.wsi.test.analyzer.config.WSDLElement;
import org.wsi.test.analyzer.config.WSDLReference;
import org.wsi.test.analyzer.config.impl.AnalyzerConfigImpl;
import org.wsi.test.analyzer.config.impl.AssertionResultsOptionImpl;
import org.wsi.test.analyzer.config.impl.WSDLElementImpl;
import org.wsi.test.analyzer.config.impl.WSDLReferenceImpl;
import org.wsi.test.common.AddStyleSheet;
import org.wsi.test.common.impl.AddStyleSheetImpl;
import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.Entry;
import org.wsi.test.report.EntryContainer;

/**
 * Validates WSDL properties using WSI Analyzer.
 */
public class WSIWSDLAssertionValidator
    extends WSIAssertionValidatorBase
{
    /**
     * Return the dialect supported by the validator.
     */
    public QName getDialect()
    {
        // Returns the same QName that WSIValidationHelper defines for the WSDL dialect.
        return WSIValidationHelper.WSI_WSDL_DIALECT;
    }

    /**
     * Parses the source's XML content with <code>WSDLReaderImpl</code> and
     * produces a <code>Definition</code> object.
     */
    protected Object prepareSource(Resource source, ResourceLocator locator)
        throws Exception
    {
        // The source URI becomes the reader's base; a source without a URI is read with import
        // following switched off by readWSDL.
        return WSIValidationHelper.readWSDL(source.getURI(), source.getContentAsXML(), locator);
    }


    /**
     * Produces configuration objects describing things to be tested with WSI Analyzer.
     *
     * @param source WSDL to validate.
     * @param parsedSource parsed source, may be null
     * @return List of config objects of AnalyzerConfig type.
     */
    protected List prepareWSIConfigs(Resource source, Object parsedSource)
    {
        // A null parsedSource yields an empty list, so the analyzer gets no configurations.
        List configs = new ArrayList();
        if (parsedSource != null)
        {
            Definition definition = (Definition) parsedSource;
            String wsdlUrl = source.getURI();
            String servicename;
            // Services come from this definition's own map, while bindings, port types and
            // messages come from the WSDLUtils scoped lookups.
            Collection services = definition.getServices().values();
            Collection bindings = WSDLUtils.getScopedBindings(definition).values();
            Collection portTypes = WSDLUtils.getScopedPortTypes(definition).values();
            Collection messages = WSDLUtils.getScopedMessages(definition).values();
            // configs are made for the first non-empty level of the following
            // hierarchy: services (ports), bindings, port types, messages
            if (services != null && !services.isEmpty())
            {
                for (Iterator serviceIterator = services.iterator(); serviceIterator.hasNext();)
                {
                    Service service = (Service) serviceIterator.next();
                    // The service's local name is passed as the parent name, so each port is
                    // identified by port name within its service and the service namespace.
                    servicename = service.getQName().getLocalPart();
                    Collection ports = service.getPorts().values();
                    // A service without ports adds nothing, and the code does not fall back to
                    // bindings, because the branch is chosen by whether any services exist, not by
                    // whether ports do.
                    if (ports != null && !ports.isEmpty())
                    {
                        for (Iterator portIterator = ports.iterator(); portIterator.hasNext();)
                        {
                            Port port = (Port) portIterator.next();
                            addConfig(configs, wsdlUrl,
                                servicename,
                                service.getQName().getNamespaceURI(),
                                port.getName(), "port");
                        }
                    }
                }
            }
            else if (bindings != null && !bindings.isEmpty())
            {
                // Bindings, port types and messages are top-level names, so they get no parent
                // name; name and namespace come from each element's QName.
                for (Iterator bindingIterator = bindings.iterator(); bindingIterator.hasNext();)
                {
                    Binding binding = (Binding) bindingIterator.next();
                    String bindingname = binding.getQName().getLocalPart();
                    addConfig(configs, wsdlUrl,
                        null,
                        binding.getQName().getNamespaceURI(),
                        bindingname, "binding");
                }
            }
            else if (portTypes != null && !portTypes.isEmpty())
            {
                for (Iterator portTypeIterator = portTypes.iterator(); portTypeIterator.hasNext();)
                {
                    PortType portType = (PortType) portTypeIterator.next();
                    String portTypename = portType.getQName().getLocalPart();
                    addConfig(configs, wsdlUrl,
                        null,
                        portType.getQName().getNamespaceURI(),
                        portTypename, "portType");
                }
            }
            else if (messages != null && !messages.isEmpty())
            {
                for (Iterator messageIterator = messages.iterator(); messageIterator.hasNext();)
                {
                    Message message = (Message) messageIterator.next();
                    String messagename = message.getQName().getLocalPart();
                    addConfig(configs, wsdlUrl,
                        null,
                        message.getQName().getNamespaceURI(),
                        messagename, "message");
                }
            }
        }
        return configs;
    }

    /**
     * Builds one AnalyzerConfig that points the analyzer at a single element of the WSDL at
     * wsdlUrl, and appends it to configs. elementType is the string the callers pass: port,
     * binding, portType or message. The parent element name is set only when parentName is
     * non-null, which here means only for ports.
     */
    private void addConfig(List configs, String wsdlUrl, String parentName, String namespace, String elementName, String elementType)
    {
        WSDLReference wsdlReference = new WSDLReferenceImpl();
        WSDLElement wsdlElement = new WSDLElementImpl();
        wsdlElement.setType(elementType);
        if (parentName != null)
            wsdlElement.setParentElementName(parentName);
        wsdlElement.setNamespace(namespace);
        wsdlElement.setName(elementName);

        wsdlReference.setWSDLElement(wsdlElement);
        wsdlReference.setWSDLLocation(wsdlUrl);

        AnalyzerConfig analyzerConfig = new AnalyzerConfigImpl();
        AssertionResultsOption aro = new AssertionResultsOptionImpl();
        // Results of every type are requested, while descriptions, failure details, failure
        // messages and message entries are switched off in the report options.
        aro.setAssertionResultType(AssertionResultType.ALL);
        aro.setShowAssertionDescription(false);
        aro.setShowFailureDetail(false);
        aro.setShowFailureMessage(false);
        aro.setShowMessageEntry(false);
        // An AddStyleSheetImpl is attached as created, report replacement is turned on, and
        // verbose output is turned off.
        AddStyleSheet addStyleSheet = new AddStyleSheetImpl();
        analyzerConfig.setAssertionResultsOption(aro);
        analyzerConfig.setAddStyleSheet(addStyleSheet);
        analyzerConfig.setReplaceReport(true);
        analyzerConfig.setVerboseOption(false);
        analyzerConfig.setWSDLReference(wsdlReference);

        configs.add(analyzerConfig);
    }


    /**
     * Initialize the validator. Source and configuration objects are provided.
     * It constructs AssertionAnalyzer based on the configuration list.
     *
     * @param configs List of AnalyzerConfig objects.
     * @param source WSDL to be validated.
     * @param parsedSource expects a javax.wsdl.Definition instance or null
     * @return The WSI Analyzer for the configuration prepared.
     */
    protected AssertionAnalyzer prepareAnalyzer(List configs, Resource source, 
                                                Object parsedSource)
        throws Exception
    {
        // The analyzer is built from the prepared configurations and the source URI.
        return new AssertionAnalyzer(configs, source.getURI());
    }


    /**
     * Prepare error source resolver, i.e. determine the actual resource and
     * the location within it that must be reported for each entry retrieved
     * from analyzer.
     *
     * @param defaultSource the original resource being validated
     * @param parsedSource expects a javax.wsdl.Definition instance or null
     * @param locator a locator to be used when resolving resources
     */
    protected ResultSourceResolver prepareResultSourceResolver(
        final Resource defaultSource, Object parsedSource, 
        final ResourceLocator locator)
    {
        return new ResultSourceResolver()
        {
            public Location getSourceLocation(AssertionResult assertionResult)
                throws ResourceException, CredentialsException
            {
                // defaultSource stays the reported resource unless the entry's container names
                // another document that the locator can load.
                Resource source = defaultSource;
                Entry entry = assertionResult.getEntry();
                EntryContainer entryContainer = entry.getEntryContainer();
                if (entryContainer != null)
                {
                    String id = entryContainer.getId();
                    if (id != null)
                    {
                        // A malformed id, a resource that cannot be loaded, or missing credentials
                        // all leave source at defaultSource, so the result is still reported
                        // against the original document.
                        try
                        {
                            // the container also identifies the source where
                            // the Entry was detected - if there is at least some
                            // container and it is not relative URI
                            if (!new URI(id).isAbsolute())
                            {
                                // A relative container id is replaced by the document base URI of
                                // the imported definition when the entry detail is an Import;
                                // otherwise it is dropped. An absolute id is used as it is.
                                Object entryDetail = entry.getEntryDetail();
                                if (entryDetail instanceof Import)
                                {
                                    Definition definition =
                                        ((Import) entryDetail).getDefinition();
                                    id = definition == null ? null : definition.getDocumentBaseURI();
                                }
                                else
                                {
                                    id = null;
                                }
                            }
                            if (id != null)
                            {
                                // The chosen document is loaded with the VALIDATED_SOURCE role and
                                // replaces the default source.
                                source = locator.getResource(id, ResourceRole.VALIDATED_SOURCE);
                            }
                        }
                        catch (URISyntaxException ignored)
                        {
                        }
                        catch (ResourceException ignored)
                        {
                        }
                        catch (CredentialsException e)
                        {
                        }
                    }
                }
        
                try
                {
                    // Next the element is located inside the chosen source. A refID in
                    // {namespace}local form is looked up among WSDL-namespace elements named after
                    // the entry type. For example, "{urn:a}QuoteBinding" with type "binding"
                    // searches wsdl:binding for the name QuoteBinding, but only when the source's
                    // targetNamespace is "urn:a".
                    String refID = entry.getReferenceID();
                    String entryTypeName = entry.getEntryType().getTypeName();
                    if (refID != null)
                    {
                        Element sourceElement = source.getContentAsXML();
                        Element foundElement = null;
                        if (refID.startsWith("{"))
                        {
                            int i = refID.indexOf('}');
                            // A refID with no closing brace finds nothing and falls through to the
                            // position-less location.
                            if (i > 0)
                            {
                                String nsURI = refID.substring(1, i);
                                String localName = refID.substring(i+1);
                                String tns = DOMHelper.getAttribute(sourceElement, "targetNamespace", true);
                
                                // if the entry namespace is not the same as WSDL namespace,
                                // the entries are from different documents - we cannot pinpoint precisely
                                if (nsURI.equals(tns))
                                {
                                    foundElement = findElementByName(sourceElement, 
                                        new QName("http://schemas.xmlsoap.org/wsdl/", entryTypeName), localName);
                                }
                            }
                        }
                        else if ("operation".equals(entryTypeName))
                        {
                            // Operations are searched under the portType named by the entry's
                            // parent element name. If no single operation matches, the portType
                            // itself is reported, which is more precise than the whole document.
                            Element portType = findElementByName(sourceElement,
                                new QName("http://schemas.xmlsoap.org/wsdl/", "portType"), 
                                entry.getParentElementName());
                            if (portType != null)
                            {
                                foundElement = findElementByName(portType,
                                    new QName("http://schemas.xmlsoap.org/wsdl/", "operation"), 
                                    refID);
                                if (foundElement == null)
                                {
                                    foundElement = portType;
                                }
                            }
                        }
                        else if ("types".equals(entryTypeName))
                        {
                            // For a types entry, the first wsdl:types element of the source is
                            // reported, whatever refID holds.
                            foundElement = DOMHelper.getElement(sourceElement,
                                new QName("http://schemas.xmlsoap.org/wsdl/", "types"), true);
                        }
                        // Line and column come from the source's position information and are -1
                        // when it has no position for the element.
                        if (foundElement != null)
                        {
                            String xpointer = new XPointer(foundElement).toString();
                            Position pos = source.getPosition(foundElement);
                            return new Location(source, xpointer, 
                                pos != null ? pos.getLine() : -1,
                                pos != null ? pos.getColumn() : -1);
                        }
                    }
                }
                catch (XMLException ignored)
                {
                }
                // Reached when no element is found or an XMLException occurs: only the resource is
                // reported, with no XPointer and a position of -1.
                return new Location(source, null, -1, -1);
            }

            // Returns the one element among DOMHelper.getElements(sourceElement, elementName)
            // whose name attribute equals nameAttrValue. It returns null when the value is null,
            // when nothing matches, or when two or more elements match.
            private Element findElementByName(Element sourceElement, QName
                elementName, String nameAttrValue) throws XMLException
            {
                if (nameAttrValue == null)
                    return null;
                
                Element found = null;
                List list = DOMHelper.getElements(sourceElement, elementName);
                for (Iterator it = list.iterator(); it.hasNext();)
                {
                    Element e = (Element) it.next();
                    String name = DOMHelper.getAttribute(e, "name", false);
                    if (nameAttrValue.equals(name))
                    {
                        if (found != null) // if more than one found, do not attempt precise guess
                            return null;
                        found = e;
                    }
                }
                return found;
            }
        };
    }
}
