package com.ixretia.policy.validation.util;

import com.ixretia.policy.validation.resolver.ResourceWSDLLocator;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers over WSDL4J definitions: reading a WSDL through the resource locator, flattening
 * import trees and matching SOAP messages to binding operations. The flat and scoped lookups
 * return maps keyed as WSDL4J keys them, and a later entry with an equal key replaces an earlier
 * one.
 */
public final class WSDLUtils {

    private static final String WSDL_SOAP_BODY = "body";
    private static final String WSDL_MIME_MULTIPART = "multipartRelated";
    public static final String ATTR_VALUE_STYLE_DOC = "document";
    public static final String ATTR_VALUE_STYLE_RPC = "rpc";
    
    /**
     * A failure to create the factory is rethrown from the static initializer, so the class cannot
     * be initialized at all.
     */
    private static WSDLFactory wsdlFactory;

    static {
        try {
            wsdlFactory = WSDLFactory.newInstance();
        } catch (WSDLException e) {
            throw new RuntimeException(new L10n("wsdl-utils.cannot-instantiate-wsdl-factory").arg(e.getMessage()).getString());
        }
    }

    /**
     * no instance
     */
    private WSDLUtils() {
    }

    /**
     * Read service description from WSDL file.
     * 
     * @param wsdlURL - base URI for resolving the wsdl and its relative resources
     * @param wsdlElement - WSDL document element
     * @param resolver - resolver for obtaining resources
     * @return definition of wsdl document
     * @throws WSDLException reading WSDL document error
     */
    public static Definition readWSDL(String wsdlURL, Element wsdlElement, ResourceLocator resolver) throws WSDLException {
        // TODO this reading needs work
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        // Turns off WSDL4J's progress output while reading.
        wsdlReader.setFeature("javax.wsdl.verbose", false);

        // Imports are fetched through the locator. When wsdlElement is null, the WSDL itself is
        // fetched from wsdlURL.
        ResourceWSDLLocator wsdlLocation = new ResourceWSDLLocator(wsdlURL, wsdlElement, resolver);
        return wsdlReader.readWSDL(wsdlLocation);
    }

    /**
     * Find all definitions in import tree
     * 
     * @param def
     * @return Map of all definition objects keyed by document base URI
     */
    public static Map flatGetDefinitions(Definition def) {
        // Keyed by document base URI, so a document reached through several imports is kept only
        // once.
        Map flatMap = new HashMap(LIST_LEN);
        Stack defStack = new Stack();
        defStack.push(def);

        while (!defStack.empty()) {
            Definition localDef = (Definition) defStack.pop();
            // Documents are recorded when popped. The containsKey test below skips only documents
            // already popped, so import cycles terminate, but a document may be pushed more than
            // once before it is visited.
            flatMap.put(localDef.getDocumentBaseURI(), localDef);
            Iterator importIter = localDef.getImports().values().iterator();
            while (importIter.hasNext()) {
                Iterator listIter = ((List) importIter.next()).iterator();
                while (listIter.hasNext()) {
                    Import localImport = (Import) listIter.next();
                    // TODO: check again
                    // this check is done if isImportDefinitionResolved property
                    // in WSDLReader set to true
                    if (localImport.getDefinition() != null && !flatMap.containsKey(localImport.getDefinition().getDocumentBaseURI())) {
                        defStack.push(localImport.getDefinition());
                    }

                }

            }

        }
        return flatMap;

    }

    /**
     * Find all bindings in import tree
     * 
     * @param def
     * @return Map of all binding objects
     */
    public static Map flatGetBindings(Definition def) {
        Map flatMap = new HashMap(HASH_MAP_LEN);

        // Bindings from all documents are merged. For equal keys, which binding survives depends
        // on HashMap iteration order.
        for (Iterator defIter = flatGetDefinitions(def).values().iterator(); defIter.hasNext();) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getBindings());
        }

        return flatMap;

    }

    /**
     * Finds public bindings in import tree
     * @param definition
     * @return map of all public bindings
     */
    public static Map getScopedBindings(Definition definition) {
        
        // Unlike flatGetBindings, this starts from the top document and its direct imports. Below
        // those, only imports in the same namespace as the importing import are followed.
        Map bindings = new HashMap();
        
        bindings.putAll(definition.getBindings());
        
        Iterator importIter = definition.getImports().values().iterator();
        
        while (importIter.hasNext()) {
            Iterator listIter = ((List) importIter.next()).iterator();
            while (listIter.hasNext()) {
                Import localImport = (Import) listIter.next();

                if (localImport.getDefinition() != null) {
                    Definition importedDefinition = localImport.getDefinition();
                    
                    Map importedBindings = getDescription("binding", importedDefinition, localImport.getNamespaceURI());
                    bindings.putAll(importedBindings);
                } 
            }
        }
        
        return bindings;
    }
    
    /**
     * Finds all public port types in import tree
     * @param definition
     * @return map of all public ports types
     */
    public static Map getScopedPortTypes(Definition definition) {
        
        // Same scoping as getScopedBindings.
        Map portTypes = new HashMap();
        
        portTypes.putAll(definition.getPortTypes());
        
        Iterator importIter = definition.getImports().values().iterator();
        
        while (importIter.hasNext()) {
            Iterator listIter = ((List) importIter.next()).iterator();
            while (listIter.hasNext()) {
                Import localImport = (Import) listIter.next();

                if (localImport.getDefinition() != null) {
                    Definition importedDefinition = localImport.getDefinition();
                    Map importedPortTypes = getDescription("portType", importedDefinition, localImport.getNamespaceURI());
                    portTypes.putAll(importedPortTypes);
                } 
            }
        }

        return portTypes;
    }
    
    /**
     * Finds all public messages in import tree
     * @param definition
     * @return map of all public messages
     */
    public static Map getScopedMessages(Definition definition) {

        // Same scoping as getScopedBindings.
        Map messages = new HashMap();
        
        messages.putAll(definition.getMessages());
        
        Iterator importIter = definition.getImports().values().iterator();
        
        while (importIter.hasNext()) {
            Iterator listIter = ((List) importIter.next()).iterator();
            while (listIter.hasNext()) {
                Import localImport = (Import) listIter.next();

                if (localImport.getDefinition() != null) {
                    Definition importedDefinition = localImport.getDefinition();
                    Map importedMessages = getDescription("message", importedDefinition, localImport.getNamespaceURI());
                    messages.putAll(importedMessages);
                } 
            }
        }
        
        return messages;
    }
    
    
    //TODO: quick and dirty implementation
    private static Map getDescription(final String type, Definition definition, String namespace) {
        
        // Collects the entries of the given kind from this definition, then recursively from its
        // imports of the given namespace. An unrecognized type takes nothing from the definition
        // itself, but its imports are still walked.
        Map map = new HashMap();

        if ("service".equals(type)) {
            map.putAll(definition.getServices());
        }
        
        if ("binding".equals(type)) {
            map.putAll(definition.getBindings());
        }
        
        if ("portType".equals(type)) {
            map.putAll(definition.getPortTypes());
        }
        
        if ("message".equals(type)) {
            map.putAll(definition.getMessages());
        }

        List importedDefinitions = definition.getImports(namespace);
        if (importedDefinitions != null) {
            Iterator listIter = importedDefinitions.iterator();
            while (listIter.hasNext()) {
                Import localImport = (Import) listIter.next();

                if (localImport.getDefinition() != null) {
                    Definition importedDefinition = localImport.getDefinition();
                    Map importedDescription = getDescription(type, importedDefinition, localImport.getNamespaceURI());
                    map.putAll(importedDescription);
                } 
            }
        }
        
        return map;
    }

    /**
     * Find all messages in import tree
     * 
     * @param def
     * @return Map of all message objects
     */
    public static Map flatGetMessages(Definition def) {
        // Merged like flatGetBindings; for equal keys, the survivor depends on HashMap iteration
        // order.
        Map flatMap = new HashMap(HASH_MAP_LEN);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator(); defIter.hasNext();) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getMessages());
        }

        return flatMap;

    }

    /**
     * Find all services in import tree
     * 
     * @param def
     * @return Map of all service objects
     */
    public static Map flatGetServices(Definition def) {
        // Merged like flatGetBindings; for equal keys, the survivor depends on HashMap iteration
        // order.
        Map flatMap = new HashMap(HASH_MAP_LEN);

        for (Iterator defIter = flatGetDefinitions(def).values().iterator(); defIter.hasNext();) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getServices());
        }

        return flatMap;

    }

    /**
     * Determine SOAP body of the defined list of extensibility elements
     * @param extensibles
     * @return SOAP body element
     */
    private static SOAPBody getSOAPBody(List extensibles) {

        // Returns the first SOAP 1.1 body. When it is not a direct child, each MIME
        // multipartRelated part is searched in order. A null list or no body gives null.
        if (extensibles != null) {
            for (Iterator iterator = extensibles.iterator(); iterator.hasNext();) {
                ExtensibilityElement extensibility = (ExtensibilityElement) iterator.next();

                /* SOAP body is directly child */
                if (extensibility.getElementType().getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/soap/") && extensibility.getElementType().getLocalPart().equals(
                        WSDL_SOAP_BODY)) {
                    return (SOAPBody) extensibility;

                    /* SOAP body is child of MIME element */
                } else if (extensibility.getElementType().getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/mime/") && extensibility.getElementType().getLocalPart().equals(
                        WSDL_MIME_MULTIPART)) {
                    List mimeParts = ((MIMEMultipartRelated) extensibility).getMIMEParts(); 
                    for (int j = 0; j < mimeParts.size(); j++) {
                        SOAPBody soapBody =  getSOAPBody(((MIMEPart)mimeParts.get(j)).getExtensibilityElements());
                        if (soapBody != null) {
                            return soapBody;
                        }
                    }
                }
            }
        }
        return null;

    }

    /**
     * Determine SOAP header of the defined list of extensibility elements
     * @param extensibles
     * @return SOAP header element
     */
    private static SOAPHeader getSOAPHeader(List extensibles) {

        // Only the first SOAPHeader counts; any further soap:header elements are ignored.
        SOAPHeader soapHeader = null;
        if (extensibles != null) {
            for (Iterator i = extensibles.iterator(); i.hasNext() && soapHeader == null;) {
                Object object = i.next();

                if (object instanceof SOAPHeader) {
                    soapHeader = (SOAPHeader) object;
                }
            }
        }
        return soapHeader;

    }

    /**
     * Determine SOAP binding element of the binding
     * @param binding
     * @return SOAP binding element or null
     */
    private static SOAPBinding getSOAPBinding(Binding binding) {

        // The first SOAPBinding among the binding's extensibility elements, or null when there is
        // none.
        SOAPBinding soapBinding = null;
        List exElements = binding.getExtensibilityElements();
        if (exElements != null) {
            for (Iterator iterator = binding.getExtensibilityElements().iterator(); iterator.hasNext() && soapBinding == null;) {
                Object object = iterator.next();

                if (object instanceof SOAPBinding) {
                    soapBinding = (SOAPBinding) object;
                }
            }
        }
        return soapBinding;

    }

    /**
     * Determine SOAP operation
     * @param bindingOperation
     * @return SOAP operation element
     */
    public static SOAPOperation getSOAPOperation(BindingOperation bindingOperation) {

        // Null when the operation has no extensibility elements or no SOAP operation element.
        if (bindingOperation.getExtensibilityElements() == null) {
            return null;
        }

        for (Iterator extensibles = bindingOperation.getExtensibilityElements().iterator(); extensibles.hasNext();) {
            Object extensible = extensibles.next();
            if (extensible instanceof SOAPOperation) {
                return (SOAPOperation) extensible;
            }
        }
        return null;

    }

    /**
     * Returns only binding operation which have corresponding style.
     *
     * @param bindingStyle Defines operation style searched in binding operations
     * @param wsdlBindings map of wsdl bindings to scan
     * @return binding operation intance of bindingStyle
     */
    public static List getBindingOperationsOfStyle(String bindingStyle, Map wsdlBindings) {

        Iterator iterBinding = wsdlBindings.values().iterator();
        List bindingOperationsOfStyle = new ArrayList();

        while (iterBinding.hasNext()) {
            Binding binding = (Binding) iterBinding.next();
            List bindingOperations = binding.getBindingOperations();

            if (bindingOperations != null) {
                Iterator iterBindingOperation = bindingOperations.iterator();

                while (iterBindingOperation.hasNext()) {
                    BindingOperation bindingOperation = (BindingOperation) iterBindingOperation.next();

                    SOAPOperation soapOperation = getSOAPOperation(bindingOperation);
                    String style = null;

                    // The style comes from soap:operation, else from soap:binding, else defaults
                    // to document. When the binding has no SOAPBinding at all, style stays null
                    // and the operation matches no style.
                    if (soapOperation == null || (style = soapOperation.getStyle()) == null) {
                        // if operation has not specified style, take style from
                        // binding and if binding has not specified style,
                        // take document.
                        SOAPBinding soapBind = getSOAPBinding(binding);
                        if (soapBind != null && (style = soapBind.getStyle()) == null) {
                            style = ATTR_VALUE_STYLE_DOC;
                        }
                    }

                    // bindingStyle must not be null; it is compared with equals against a style
                    // that may be null.
                    if (bindingStyle.equals(style)) {
                        bindingOperationsOfStyle.add(bindingOperation);
                    }
                }
            }
        }
        return bindingOperationsOfStyle;
    }

    /**
     * @param definition
     * @param bindingOperation
     * @return binding defined for binding operation
     */
    public static Binding getBinding(Definition definition, BindingOperation bindingOperation) {

        Map bindings = flatGetBindings(definition);
        Iterator iterBindings = bindings.values().iterator();
        while (iterBindings.hasNext()) {
            Binding binding = (Binding) iterBindings.next();
            // Relies on BindingOperation equality. When several bindings contain the operation,
            // the first one in HashMap order is returned.
            if (binding.getBindingOperations().contains(bindingOperation)) {
                return binding;
            }
        }
        return null;
    }

    /**
     * @param definition
     * @param soapAction
     * @return binding containing an operation with corresponding soapAction
     */
    public static Binding getBindingWithSOAPAction(Definition definition, String soapAction) {

        Map bindings = flatGetBindings(definition);
        Iterator iterBindings = bindings.values().iterator();
        while (iterBindings.hasNext()) {
            Binding binding = (Binding) iterBindings.next();
            for (Iterator bindingOperations = binding.getBindingOperations().iterator(); bindingOperations.hasNext();) {
                BindingOperation bindingOperation = (BindingOperation) bindingOperations.next();
                SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bindingOperation);
                // soapAction must not be null. The first binding, in HashMap order, that has any
                // operation with that action is returned.
                if (soapOperation != null && soapAction.equals(soapOperation.getSoapActionURI())) {
                    return binding;
                }
            }
        }
        return null;
    }

    /**
     * @param messageType - request or response message type
     * @param listQName
     * @param wsdlOperations - list of binding operations
     * @return input or output binding operation corresponding to received parameters.
     */
    public static BindingOperation getBindingMatchedModeDocument(String messageType, List listQName, List wsdlOperations) {

        BindingOperation bindingOperation = null;
        // Only the request and response message type URIs select a direction; any other value, or
        // null, yields null.
        if (messageType != null && messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/request")) {
            bindingOperation = getBindingInputOperations(listQName, wsdlOperations);
        }

        if (messageType != null && messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/response")) {
            bindingOperation = getBindingOutputOperations(listQName, wsdlOperations);
        }
        return bindingOperation;
    }

    /**
     * Finds binding operation whose input message matches the QNames
     * @param listQName
     * @param wsdlOperations
     * @return matching binding operation or null
     */
    private static BindingOperation getBindingInputOperations(List listQName, List wsdlOperations) {

        Iterator iterOperations = wsdlOperations.iterator();
        while (iterOperations.hasNext()) {
            BindingOperation bindingOperation = (BindingOperation) iterOperations.next();

            // Operations without a binding input are skipped.
            if (bindingOperation.getBindingInput() == null) {
                continue;
            }

            List extensibles = bindingOperation.getBindingInput().getExtensibilityElements();
            SOAPHeader soapHeader = getSOAPHeader(extensibles);

            if (bindingOperation.getOperation().getInput() != null) {
                Message message = bindingOperation.getOperation().getInput().getMessage();

                // An empty QName list matches only an operation whose input message has no parts.
                if (listQName.size() == 0) {
                    if (message.getParts().isEmpty()) {
                        // operation without parts founded
                        return bindingOperation;
                    }
                } else {
                    // The first matching operation in list order wins.
                    if (isMatchAgainstMessage(listQName, message, soapHeader)) {
                        // one operation can be defined for more ports and
                        // maybe unnecessary this part
                        return bindingOperation;
                    }
                }

            }
        }
        return null;

    }

    /**
     * Finds binding operation whose output message matches the QNames
     * @param listQName
     * @param wsdlOperations
     * @return matching binding operation or null
     */
    private static BindingOperation getBindingOutputOperations(List listQName, List wsdlOperations) {

        // Mirrors getBindingInputOperations for the output direction, with the same empty-list and
        // first-match rules.
        Iterator iterOperations = wsdlOperations.iterator();

        while (iterOperations.hasNext()) {
            BindingOperation bindingOperation = (BindingOperation) iterOperations.next();

            if (bindingOperation.getBindingOutput() == null) {
                continue;
            }

            List extensibles = bindingOperation.getBindingOutput().getExtensibilityElements();
            SOAPHeader soapHeader = getSOAPHeader(extensibles);

            if (bindingOperation.getOperation().getOutput() != null) {

                Message message = bindingOperation.getOperation().getOutput().getMessage();

                if (listQName.size() == 0) {
                    if (message.getParts().isEmpty()) {
                        // operation without parts founded
                        return bindingOperation;
                    }
                } else {
                    if (isMatchAgainstMessage(listQName, message, soapHeader)) {
                        // one operation can be defined for more ports and
                        // maybe unnecessary this part
                        return bindingOperation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param listQName
     * @param message
     * @param soapHeader
     * @return true if all non-header parts of the message are in the QNames list
     */
    private static boolean isMatchAgainstMessage(List listQName, Message message, SOAPHeader soapHeader) {
        // Return true if message match against QNames

        String soapHeaderPart = null;
        // Only the part named by the first soap:header is left out of the matching.
        if (soapHeader != null) {
            soapHeaderPart = soapHeader.getPart();
        }

        // Every non-header part must appear in listQName. Extra names in the list do not prevent a
        // match, and a part with neither a type nor an element is ignored.
        Iterator partsIt = message.getParts().values().iterator();
        while (partsIt.hasNext()) {
            Part nextPart = (Part) partsIt.next();

            String partName = nextPart.getName();
            QName partType = nextPart.getTypeName();
            QName partElement = nextPart.getElementName();

            if (partName != null && soapHeaderPart != null && partName.equals(soapHeaderPart)) {
                // Here we can found header element
                continue;
            }

            // parameter message defined by type
            if (partType != null) {
                // TODO: maybe doesn't work despite javadoc
                // soap type defined by full qname.
                QName p = new QName(null, partName);
                // A type-defined part is looked up by an unqualified QName of its part name, not
                // by its type. Part amount of type xsd:int matches QName("", "amount").
                if (!listQName.contains(p)) {
                    return false;
                }
            }
            // parameter message defined by element
            if (partElement != null) {
                if (!listQName.contains(partElement)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return operations with RPC style, which match QName
     * @param messageType
     * @param soapMessage
     * @param bindingOperations
     * @return suitable binding operation
     */
    public static BindingOperation getBindingMatchedModeRPC(String messageType, Element soapMessage, List bindingOperations) {
        
        // The operation QName is taken from the last element child of the first SOAP Body in the
        // message.
        QName operation = getOperationFromMessage(soapMessage);
        return getBindingMatchedModeRPC(messageType, operation, bindingOperations);
    }

    private static BindingOperation getBindingMatchedModeRPC(String messageType, QName operation, List bindingOperations) {

        Iterator iterOperations = bindingOperations.iterator();
        while (iterOperations.hasNext()) {
            BindingOperation bindingOperation = (BindingOperation) iterOperations.next();
            String name = null;
            List extensibles = null;

            // name stays null when the operation lacks the requested direction or messageType is
            // neither URI; the operation is then skipped.
            if (messageType != null && messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/request")) {
                if (bindingOperation.getOperation().getInput() != null && bindingOperation.getBindingInput() != null) {
                    name = bindingOperation.getOperation().getName();
                    extensibles = bindingOperation.getBindingInput().getExtensibilityElements();
                }
            }

            if (messageType != null && messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/response")) {
                if (bindingOperation.getOperation().getOutput() != null && bindingOperation.getBindingOutput() != null) {
                    name = bindingOperation.getOperation().getName();
                    extensibles = bindingOperation.getBindingOutput().getExtensibilityElements();
                }
            }

            if (name == null) {
                continue; // no such message in this operation
            }

            SOAPBody soapBody = getSOAPBody(extensibles);
            QName checkOperation;
            // Without soap:body the operation name is compared with no namespace; otherwise the
            // body's namespace is used. Namespace urn:a with operation getQuote gives
            // {urn:a}getQuote.
            if (soapBody == null) {
                checkOperation = new QName(name);
            } else {
                checkOperation = new QName(soapBody.getNamespaceURI(), name);
            }
            
            // A null operation, from a message with no Body or no element children, matches
            // nothing.
            if (operation != null && operation.equals(checkOperation)) {
                return bindingOperation;
            }

        }
        return null;

    }
    /**
     * Returns QName of the operation from SOAP body child element.
     * SOAP body element must be present in document. Otherwise return null qname.
     * Operation is the last child element in SOAP body.
     * 
     * @param root
     * @return QName of SOAP body child element
     */
    private static QName getOperationFromMessage(Element root) {

        QName operation = null;

        // Only the SOAP 1.1 envelope namespace is searched; a Body in another namespace is not
        // found, and the result is null.
        NodeList bodies = root.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        if (bodies != null && bodies.getLength() > 0) {
            Element body = (Element) bodies.item(0);
            NodeList children = body.getChildNodes();

            // TODO: what about enevelopes with more operations
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n instanceof Element) {
                    // There is no break: each later element child overwrites the earlier one, so
                    // the last one wins.
                    operation = new QName(n.getNamespaceURI(), n.getLocalName());
                }
            }
        }

        return operation;
    }

    /**
     * Returns set URIs of wsdl imports from wsdl or xml schema
     * 
     * @param element
     * @param contextURL 
     * @return set of imported locations
     */
    public static Set getWsdlImports(Element element, URI contextURL) throws XMLException {

        // LinkedHashSet keeps document order and drops duplicate URIs.
        Set importsSet = new LinkedHashSet();
        
        List wsdlImports = DOMHelper.getElements(element, XMLConstants.Element.WSDL_IMPORT);

        for (Iterator iter = wsdlImports.iterator(); iter.hasNext();) {
            Element importElement = (Element) iter.next();

            String importedLocation = DOMHelper.getAttribute(importElement, "location", false);
            if (importedLocation != null) {
                importsSet.add(contextURL.resolve(importedLocation).toString());
            }

            // Both location and schemaLocation are read from the same element, so one element may
            // add two URIs. Both are resolved against contextURL without normalization.
            importedLocation = DOMHelper.getAttribute(importElement, "schemaLocation", false);
            if (importedLocation != null) {
                importsSet.add(contextURL.resolve(importedLocation).toString());
            }
        }
    
        return importsSet;
    }
    
    /**
     * Initial capacities only. They are assigned after the static block above, so they must not be
     * read from it.
     */
    private static int LIST_LEN = 7;
    private static int HASH_MAP_LEN = 30;
    
}
