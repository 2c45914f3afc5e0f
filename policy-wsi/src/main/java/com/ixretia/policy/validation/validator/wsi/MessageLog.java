/*
 * Turns a validated source, either a conversation of one or two URIs or a single HTTP message,
 * into request and response resources and builds WS-I message entries from them for the analyzer.
 * The constructor serializes each body, rebuilds each header block from metadata, and creates two
 * entries that share conversation id "1". It then loads the WSDL named by the message's
 * DescriptionURI metadata. It correlates the message with a binding, trying SOAPAction first, then
 * document-style body elements, then RPC content. The fake flags record which header or body parts
 * had no real data behind them.
 */
package com.ixretia.policy.validation.validator.wsi;

import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.util.WSDLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.wsi.WSIException;
import org.wsi.test.analyzer.config.WSDLElement;
import org.wsi.test.analyzer.config.WSDLReference;
import org.wsi.test.analyzer.config.impl.WSDLElementImpl;
import org.wsi.test.analyzer.config.impl.WSDLReferenceImpl;
import org.wsi.test.document.DocumentFactory;
import org.wsi.test.log.MessageEntry;
import org.wsi.test.profile.validator.EntryContext;
import org.wsi.test.report.Entry;
import org.wsi.test.report.impl.EntryImpl;
import org.wsi.test.util.EntryType;
import org.wsi.util.Utils;

class MessageLog {
    /**
     * The logger is keyed to WSIMessageAssertionValidator's class, so this class's debug output
     * appears under that validator's category.
     */
    private static final Log cat = LogFactory.getLog(WSIMessageAssertionValidator.class);
    
    /**
     * getServiceAddress returns this fixed value unconditionally. It is used for both entries'
     * host and port and as the base of the WSDL reference's service location.
     */
    private static final String LOCAL_HOST_AND_PORT = "localhost:8080";
	private static final String CRLF = "\r\n";
    
	private String wsdlUrl = null;
	private String requestHeader = "";
	private String requestBody = "";
	private String responseHeader = "";
	private String responseBody = "";
	/**
	 * All four flags start true and stay true when the matching message is missing. A header flag
	 * also turns true again when the message has no HTTPStartLine metadata, because extractHeaders
	 * then returns "".
	 */
	private boolean isFakeRequestHeader = true;
	private boolean isFakeResponseHeader = true;
	private boolean isFakeRequestBody = true;
	private boolean isFakeResponseBody = true;
	private Definition definition;
	private Element wsdlElement = null;
	
	private Resource request = null;
	private Resource response = null;
	private MessageEntry requestEntry;
	private MessageEntry responseEntry;
	
	private WSDLReference wsdlReference = null;
	
	
    
            
	/**
	 * For a conversation, "ConversationMessages" must hold at least one URI, since uris[0] is read
	 * unchecked. Any URIs past the second are ignored. detectMessage assigns each message by type,
	 * so two messages of the same kind leave only the later one.
	 */
	MessageLog(Resource source, ResourceLocator locator) throws WSIException, XMLException, ResourceException, CredentialsException {
        //check that source is a conversation
        if (source.supportsType(ValidationConstants.SourceType.CONVERSATION)) {
            cat.debug("   conversation source");
            String[] uris = (String[]) source.getMetadata().get("ConversationMessages");
            //get request/response or two responses from URIs.
            detectMessage(locator.getResource(uris[0], ResourceRole.VALIDATED_SOURCE), locator);
            if (uris.length > 1) {
                detectMessage(locator.getResource(uris[1], ResourceRole.VALIDATED_SOURCE), locator);
            }   
        } else {
            //check that source is a message and get a content of message.
            detectMessage(source, locator);
        }
        // A real body can still have a fake header: the body comes from the XML content, but the
        // header is empty whenever the start line metadata is missing.
        if (request != null) {
            isFakeRequestBody = false;
            requestBody = DOMHelper.serialize(request.getContentAsXML(), true, false);
            requestHeader = extractHeaders(request);
            isFakeRequestHeader = requestHeader.length() == 0;
        }
        if (response != null) {
            isFakeResponseBody = false;
            responseBody = DOMHelper.serialize(response.getContentAsXML(), true, false);
            responseHeader = extractHeaders(response);
            isFakeResponseHeader = responseHeader.length() == 0;
        }

        // Both entries are always created, even for a missing message, in which case they carry
        // empty headers and body. The ids "request" and "response" are what the report entry
        // contexts reference.
        org.wsi.test.log.Log log =  DocumentFactory.newInstance().newLog();
		
		//prepare request message entry
		requestEntry = log.createLogEntry();
		requestEntry.setConversationId("1");
		requestEntry.setId("request");
		requestEntry.setType("request");
		requestEntry.setTimestamp(Utils.getTimestamp());
		requestEntry.setHTTPHeaders(requestHeader);
		requestEntry.setMessage(requestBody);
		// The request records the local address as receiver and the response records it as sender,
		// so both ends point at the same fixed service address.
		requestEntry.setReceiverHostAndPort(getServiceAddress());
		
		//prepare response message entry
		responseEntry = log.createLogEntry();
		responseEntry.setConversationId("1");
		responseEntry.setId("response");
		responseEntry.setType("response");
		responseEntry.setTimestamp(Utils.getTimestamp());
		responseEntry.setHTTPHeaders(responseHeader);
		responseEntry.setMessage(responseBody);
		responseEntry.setSenderHostAndPort(getServiceAddress());
		
		// This must run after requestHeader is set above. createWSDLReferences builds the service
		// location from getServicePath, which parses requestHeader.
		parseDefinition(locator);
	}
    
    /**
     * HTTPHeaders is a flat name/value array and must have even length. For example, start line
     * "POST /q HTTP/1.1" with {"Content-Type","text/xml"} yields "POST /q
     * HTTP/1.1\r\nContent-Type: text/xml\r\n". Without a start line the headers are ignored and ""
     * is returned.
     */
    private String extractHeaders(Resource r) {
        Map meta = r.getMetadata();
        String startLine = (String) meta.get("HTTPStartLine");
        if (startLine != null) {
            StringBuffer buf = new StringBuffer(256);
            buf.append(startLine).append(CRLF);

            String[] headers = (String[]) meta.get("HTTPHeaders");
            if (headers != null) {
                for (int i = 0; i < headers.length;) {
                    buf.append(headers[i++]).append(": ").append(headers[i++]).append(CRLF);
                }
            }
            return buf.toString();
        } else
            return "";
    }
    
    public Resource getRequestSourceDocument() {
        return request;
    }
    
    public Resource getResponseSourceDocument() {
        return response;
    }
    
    
	/**
	 * The report entry references the request entry's id ("request"). The context carries both
	 * entries so a request assertion can also see the response.
	 */
	public EntryContext getRequestEntryContext() {
		Entry entry = new EntryImpl();

    	entry.setEntryType(EntryType.getEntryType("requestMessage"));
		entry.setReferenceID(requestEntry.getId());
		entry.setEntryDetail(requestEntry);
		
		return new EntryContext(entry, requestEntry, responseEntry);
	}
	
	public EntryContext getResponseEntryContext() {
		Entry entry = new EntryImpl();
		
		entry.setEntryType(EntryType.getEntryType("responseMessage"));
		entry.setReferenceID(responseEntry.getId());
		entry.setEntryDetail(responseEntry);		
		
		return new EntryContext(entry, requestEntry, responseEntry);
	}

	/** Parse wsdl definition referenced by the request (or response) message. */
	private void parseDefinition(ResourceLocator locator) throws WSIException, XMLException, ResourceException, CredentialsException {
        Resource source;
        // The request takes priority over the response as the WSDL-bearing message. With neither
        // present, definition, wsdlElement and wsdlReference all stay null.
        if (request != null) {
            source = request;
        } else if (response != null) {
            source = response;
        } else {
            return;
        }
        wsdlUrl = (String) source.getMetadata().get("DescriptionURI");
        cat.debug("   WSDL: " + wsdlUrl);
        // Without DescriptionURI no WSDL is read and getWSDLReference returns null. The validator
        // then configures no endpoint correlation.
        if (wsdlUrl != null) {
            // parse wsdl
            wsdlElement = locator.getResource(wsdlUrl, ResourceRole.UNSPECIFIED).getContentAsXML();
            try {
                // A WSDLException is rewrapped as WSIException so the constructor's declared
                // exceptions cover it.
                definition = WSIValidationHelper.readWSDL(wsdlUrl, wsdlElement, locator);
			} catch (WSDLException e) {
				throw new WSIException(e.getMessage());
			}
			
			wsdlReference = createWSDLReference(source);
        }
	}

    /**
     * A MESSAGE-type source is only a wrapper whose ContentURI metadata names the real HTTP
     * message, which replaces it before classification. An unrecognized SOAPMessageType throws,
     * which aborts construction.
     */
    private void detectMessage(Resource source, ResourceLocator locator) throws WSIException, ResourceException, CredentialsException {
        if (source.supportsType(ValidationConstants.SourceType.MESSAGE)) {
            String curi = (String) source.getMetadata().get("ContentURI");
            cat.debug("   is message, content = " + curi);
            source = locator.getResource(curi, ResourceRole.VALIDATED_SOURCE);
        }
        String messageType = getMessageType(source);
        if (messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/request")) {
            cat.debug("   request");
            request = source;            
        } else if (messageType.equals("http://ixretia.com/2005/10/soa/messaging/http/response")) {
            cat.debug("   response");
            response = source;            
        } else {
            throw new WSIException(new L10n("message-log.unknown-http-message-type").arg(messageType).getString());
        } 
    }
    
	public boolean isFakeRequestHeader() {
		return isFakeRequestHeader;
	}
	
	public boolean isFakeRequestBody() {
		return isFakeRequestBody;
	}
	
	public boolean isFakeResponseHeader() {
		return isFakeResponseHeader;
	}
	
	public boolean isFakeResponseBody() {
		return isFakeResponseBody;
	}

	/** Get message type of the soap message; defaults to request.
	 * @return message type */
	private  String getMessageType(Resource source) {
        String messageType = (String) source.getMetadata().get("SOAPMessageType");
        // A missing SOAPMessageType counts as a request. A lone untyped message therefore fills
        // request and leaves response null.
        if (messageType == null) {
            messageType = "http://ixretia.com/2005/10/soa/messaging/http/request";
        }
		return messageType;
	}
	
	/** Return WSDL url of real resource.
	 * @return String - url*/
	public String getDefinitionUrl() {
		return wsdlUrl;
	}
	
	/** Return wsdl definition object.
	 * @return wsdl definition object */
	public Definition getDefinition() {
		return definition;
	}

	/**
	 * @return wsdl definition element
	 */
	public Element getDefinitionElement() {
		return wsdlElement;
	}
	
	//get Path of Service
	private String getServicePath() {
		// Only the request header's first line is examined, and only when it starts with POST or
		// GET. The second space-separated token is the path, so "POST /ws/Quote HTTP/1.1" yields
		// "/ws/Quote". An empty header, another method, or a single-token line yields "".
		Vector<Object> requestLine = new Vector<Object>();
		String startLine = null;
		String requestPath = "";
		
		StringTokenizer httpMessageTokenizer = new StringTokenizer(requestHeader, "\n\r\f");

		if (httpMessageTokenizer.hasMoreTokens()) {
			startLine = httpMessageTokenizer.nextToken();	
		}
		
		if (
			startLine != null
			&&
			(
			  startLine.startsWith("POST")
			  ||
			  startLine.startsWith("GET")
			)
		) {
			StringTokenizer startLineTokenizer = new StringTokenizer(startLine, " ");
			while (startLineTokenizer.hasMoreTokens()) {
				requestLine.add(startLineTokenizer.nextToken());
			}			
		}
		
		if (requestLine.size() > 1) {
			requestPath = (String)requestLine.get(1);
		}
				
		return requestPath;
	}
	
	//get Address of Service
	private String getServiceAddress() {
        return LOCAL_HOST_AND_PORT;
	}
	
	
	
	public WSDLReference getWSDLReference() {
		return wsdlReference;
	}
	
	/** Returns SOAPAction header value.
	 * @return SOAPAction header value or null if SOAPAction header not found. */
	public static String getSOAPAction(Resource source) {
        // Names sit at even indexes and are matched case-insensitively, and the first match wins.
        // The value is trimmed, then one leading and one trailing double quote are removed, so `
        // "urn:getQuote" ` becomes urn:getQuote.
        String[] hdrs = (String[]) source.getMetadata().get("HTTPHeaders");
        if (hdrs == null) {
            return null;
        } else {
            for (int i = 0; i < hdrs.length; i += 2) {
                if (hdrs[i].equalsIgnoreCase("SOAPAction")) {
                    String soapAction = hdrs[i + 1].trim();
                    if(soapAction.startsWith("\"")){
                        soapAction = soapAction.substring(1);
                    }
                    if(soapAction.endsWith("\"")){
                        soapAction = soapAction.substring(0, soapAction.length() - 1);
                    }
                    return soapAction;
                }
            }
            return null;
        }
	}	
	

	/** Analyze message to correlate with WSDL definition and determine WSDLReference parameters. */
	private WSDLReference createWSDLReference(Resource source) throws XMLException {
		// Each strategy below returns as soon as it yields a binding. Any that finds an operation
		// but no owning binding falls through to the next.
		if (getDefinition() == null || source == null)
			return null;
		
		String soapAction = getSOAPAction(source);
        if (soapAction != null) {
            Binding binding = WSDLUtils.getBindingWithSOAPAction(definition, soapAction);
            if (binding != null) {
                return createWSDLReferences(binding);
            }
        }
        
		//get all body element from fist level in SOAP message
        List listElement = DOMHelper.getElements(DOMHelper.getElement(source.getContentAsXML(), XMLConstants.Element.SOAP_BODY, false));
		List listQName = new ArrayList();
		Iterator iter = listElement.iterator();
		while (iter.hasNext()) {
			Element element = (Element)iter.next();
			listQName.add(new QName(element.getNamespaceURI(), element.getLocalName()));			
		}
        
        //flat get all binding from WSDL definition
        Map bindings = WSDLUtils.flatGetBindings(definition);
        
        //filter binding for document style
        List bindingOpStyleDocument = WSDLUtils.getBindingOperationsOfStyle("document", bindings);
        
        //correlate binding with message by top element (only document style)
        String messageType = getMessageType(source);
        // Matching also takes the message type, so a request and a response with the same body
        // element can correlate with different operations.
        BindingOperation bindingOperation = WSDLUtils.getBindingMatchedModeDocument(messageType, listQName, bindingOpStyleDocument);
        
		//get binding for found BindingOperation
		Binding binding = null;
		if (bindingOperation != null) {
			binding = WSDLUtils.getBinding(definition, bindingOperation);
		}
		
		if (binding != null) {
			return createWSDLReferences(binding);
		}
        		
		//filter binding for rpc style
		List bindingOpStyleRpc = WSDLUtils.getBindingOperationsOfStyle("rpc", bindings);
		
		//correlate binding with message content (only rpc style)
		bindingOperation = WSDLUtils.getBindingMatchedModeRPC(messageType, source.getContentAsXML(), bindingOpStyleRpc);
		
		//get binding for found BindingOperation
		if (bindingOperation != null) {
			binding = WSDLUtils.getBinding(definition, bindingOperation);
		}
		
		if (binding != null) {
			return createWSDLReferences(binding);
		}
		
		// When no strategy matches, the log has no WSDL reference and the analyzer runs without
		// endpoint correlation.
		return null;
	}
	
	/** Create WSDLReferences for binding and return created object */
	private WSDLReference createWSDLReferences(Binding binding) {
		String parentName = null;
		String elementName = null;
		String namespace = null;
		String type = null;
        
		// The first port found whose binding equals the given one wins, following the map's
		// iteration order. Its service supplies the namespace and parent name.
		Map services = WSDLUtils.flatGetServices(getDefinition());
		Iterator iterServices = services.values().iterator();
		boolean portFound = false;
		
		if (!services.isEmpty()) {			
			while (iterServices.hasNext()) {
				Service service = (Service)iterServices.next();				
				Iterator iterPorts = service.getPorts().values().iterator();
				while (iterPorts.hasNext()) {
					Port port = (Port)iterPorts.next();
					if (port != null && port.getBinding().equals(binding)) {
						namespace = service.getQName().getNamespaceURI();
						parentName = service.getQName().getLocalPart();
						elementName = port.getName();
                        type = "port";
						portFound = true;
						break;
					}
				}
				if (portFound) {
					break;
				}
			}
		} 
		
		//if no port uses the binding, reference the binding itself
		if (type == null) {
			namespace = binding.getQName().getNamespaceURI();
			elementName = binding.getQName().getLocalPart();
            type = "binding";
		}
		
		WSDLReference wsdlReference = new WSDLReferenceImpl();
		WSDLElement element = new WSDLElementImpl();
		element.setName(elementName);
		element.setNamespace(namespace);
		element.setType(type);
		element.setParentElementName(parentName);
		wsdlReference.setWSDLElement(element);
		wsdlReference.setWSDLLocation(getDefinitionUrl());
		
		String serviceLocation = "http://" + getServiceAddress() + getServicePath();
		wsdlReference.setServiceLocation(serviceLocation);
		
		return wsdlReference;
	}
    
}
