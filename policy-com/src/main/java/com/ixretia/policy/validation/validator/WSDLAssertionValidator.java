/*
 * Checks each WSDL source of the requested type, once per assertion, for reference problems. It
 * looks for port types, messages and bindings that are referenced but not defined, for undefined
 * operations, for input or output names repeated within a port type, and for message parts whose
 * type or element no known schema declares. validate builds one Helper per call, and the Helper
 * constructor first collects the qualified names of declared types and elements from every XSD
 * source in the collection plus two built-in schemas. Each WSDL source is then read per assertion
 * and handed to Helper.validate, which walks every aggregated definition and reports each problem
 * to the listener as it finds it. The assertion is reported OK only when no problem was reported.
 */
package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.resolver.BuiltinResourceLocator;
import com.ixretia.policy.validation.util.WSDLUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/** Validator for WSDL policy assertions 
 */

public class WSDLAssertionValidator implements AssertionValidator {

	public QName getDialect() {
		return ValidationConstants.Dialect.WSDL;
	}

	public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType, ValidatedAssertion[] validatedAssertions, ValidationContext context) {
		Resource [] wsdlSources = sources.getSources(sourceType);
		
		// Created once and shared by all sources and assertions, so the schema scan in its
		// constructor runs once per call; its ok flag and current assertion are reset by each
		// Helper.validate call.
		Helper helper = new Helper(listener,sources, context.getResourceLocator());

		for (int i=0; i<wsdlSources.length; i++) {
			// process this WSDL instance
			Resource wsdlSource = wsdlSources[i];
			for (int j=0; j<validatedAssertions.length; j++) {
				// check this assertion for this WSDL instance
                PolicyAssertion assertion = validatedAssertions[j].getPolicyAssertion();
				try {
					// The WSDL is read again for every assertion, from the source's URI and XML
					// content, with the locator resolving what it refers to. Failures found by
					// Helper.validate are already sent to the listener inside it, so only success
					// is reported here.
					Definition definition =  WSDLUtils.readWSDL(wsdlSource.getURI(), wsdlSource.getContentAsXML(), context.getResourceLocator());
					if (helper.validate(definition,assertion)) {
						listener.assertionOK(wsdlSource, assertion);
					}
				} catch (WSDLException e) {
					// reading WSDL failed
					listener.assertionImplementationError(wsdlSource, assertion, e);
				} catch (XMLException e) {
					// reading WSDL failed
					listener.assertionImplementationError(wsdlSource, assertion, e);
				}
			}
		}
		
		
	}

	private static class Helper {
		private ValidationListener listener;
		private ResourceLocator    locator;
		private Set				   declaredTypes    = new HashSet(); // QNames of types (complexType/simpleType) declared in XML Schemas
		private Set				   declaredElements = new HashSet(); // QNames of elements declared in XML Schemas
		
		/**
		 * Cleared by assertionFailed; Helper.validate sets it to true first and returns it, so it
		 * tells whether the current WSDL passed for the current assertion.
		 */
		private boolean ok = true;
		/**
		 * Set by Helper.validate before any check so that assertionFailed reports against the
		 * assertion being checked.
		 */
		private PolicyAssertion assertion;
	
		/** Prepare for validation of individual WSDL instances */
		public Helper(ValidationListener listener, SourceCollection sources, ResourceLocator aLocator) {
			this.listener = listener;
			this.locator = aLocator;

			// process schemas
			processSchemas(sources.getSources(ValidationConstants.SourceType.XSD_1999_SCHEMA),declaredTypes,declaredElements);
			processSchemas(sources.getSources(ValidationConstants.SourceType.XSD_2000_SCHEMA),declaredTypes,declaredElements);
			processSchemas(sources.getSources(ValidationConstants.SourceType.XSD_2001_SCHEMA),declaredTypes,declaredElements);
			// process some "well-known" schemas
			try {
				// Adds declarations from the built-in XML Schema and SOAP encoding schemas, so
				// parts that use their types can pass the check. If either resource cannot be
				// obtained, the call is skipped, both schemas are left out and their names are
				// absent from the sets.
				processSchemas(
					new Resource[] {
						locator.getResource(BuiltinResourceLocator.getSchemaLocation("http://www.w3.org/2001/XMLSchema"),ResourceRole.UNSPECIFIED),
						locator.getResource(BuiltinResourceLocator.getSchemaLocation("http://schemas.xmlsoap.org/soap/encoding/"),ResourceRole.UNSPECIFIED),
					},
					declaredTypes,
					declaredElements);
			} catch (ResourceException e) {
			} catch (CredentialsException e) {
			}
		}

		private void processSchemas(Resource [] schemas, Set aDeclaredTypes, Set aDeclaredElements) {
			for (int i=0; i<schemas.length; i++) {
				Resource schema = schemas[i];
				try {
					// If the content or the targetNamespace attribute cannot be read, the
					// XMLException skips this resource only, and the other schemas still
					// contribute.
					Element schemaElement = schema.getContentAsXML();
					String schemaNamespace = DOMHelper.getAttribute(schemaElement,"targetNamespace",true);
					
					// Construct names are looked up in the schema element's own namespace, so
					// whichever XSD namespace the schema uses is matched. complexType and
					// simpleType both feed the types set, and element feeds the elements set.
					processSchemaConstructs(aDeclaredTypes,schemaNamespace,schemaElement,new QName(schemaElement.getNamespaceURI(),"complexType"));
					processSchemaConstructs(aDeclaredTypes,schemaNamespace,schemaElement,new QName(schemaElement.getNamespaceURI(),"simpleType"));
					processSchemaConstructs(aDeclaredElements,schemaNamespace,schemaElement,new QName(schemaElement.getNamespaceURI(),"element"));
				} catch (XMLException exc) {
					// not a schema, no problem here
				}
				
			}
		}
		
		private void processSchemaConstructs(Set set, String schemaNamespace, Element schemaElement, QName elementName) {
			List elementConstructs = DOMHelper.getElements(schemaElement,elementName);
			for (Iterator iter = elementConstructs.iterator();iter.hasNext();) {
				Element element = (Element)iter.next();
				try {
					String name = DOMHelper.getAttribute(element,"name",false);
					// Constructs without a name attribute add nothing. Each named one is recorded
					// as target namespace plus name, so name "Quote" in namespace urn:q gives
					// {urn:q}Quote.
					if (name != null) {
						set.add(new QName(schemaNamespace,name));
					}
				} catch (XMLException exc) {
					// not a valid element/complexType/..., ignore it
				}
			}
		}
		
		/** Validate one WSDL instance */
		public boolean validate(Definition definition, PolicyAssertion assertion) {
			ok = true;
			this.assertion = assertion;
			
			// Each Definition in the map returned by flatGetDefinitions is checked, and a problem
			// in any of them clears ok.
			Map aggregatedDefinitions = WSDLUtils.flatGetDefinitions(definition);
			// ... perform the validation ...
			for (Iterator iter = aggregatedDefinitions.values().iterator();iter.hasNext();) {
				checkDefinition((Definition)iter.next());
			}
			return ok;
		}
		
		
		/**
		 * Records a failure and reports it against the document the given definition came from,
		 * found through its base URI. When element names are given, it narrows the error location.
		 * It first finds the WSDL element of type element1Name whose name is attr1Value, then the
		 * element2Name child named attr2Value, for example portType "QuotePT" and then operation
		 * "getQuote". If either lookup finds nothing or more than one match, no element is
		 * attached to the report.
		 */
		private void assertionFailed(Definition def, L10n hint, String element1Name, String attr1Value, String element2Name, String attr2Value) {
			this.ok = false;
			try {
				Resource wsdlResource = this.locator.getResource(def.getDocumentBaseURI(), ResourceRole.VALIDATED_SOURCE);
				Element wsdlElement = wsdlResource.getContentAsXML();
				Element errorElement = null;
				
				if (element1Name != null) {
					errorElement = findNamedElement(wsdlElement,new QName("http://schemas.xmlsoap.org/wsdl/",element1Name),attr1Value);
					if (errorElement != null && element2Name != null) {
						errorElement = findNamedElement(errorElement,new QName("http://schemas.xmlsoap.org/wsdl/",element2Name),attr2Value);
					}
				}
				listener.assertionFailed(wsdlResource, assertion, null,hint,null,errorElement);
			} catch (ResourceException e) {
				// Problems loading the document for the error location are reported as
				// implementation errors without a resource.
				listener.assertionImplementationError(null, assertion, e);
			} catch (CredentialsException e) {
				listener.assertionImplementationError(null, assertion, e);
			} catch (XMLException e) {
				listener.assertionImplementationError(null, assertion, e);
			}
		}

		/**
		 * Searches the elements DOMHelper.getElements returns under parentElement for the one
		 * whose name attribute equals name. It returns null when none matches or as soon as a
		 * second match is found, so a duplicated name never points the report at one of them.
		 */
		private Element findNamedElement(Element parentElement, QName elementName, String name) {
			Element errorElement = null;
			List elements = DOMHelper.getElements(parentElement,elementName);
			for (Iterator iter = elements.iterator();iter.hasNext();) {
				Element ele = (Element)iter.next();
				try {
					String attrValue = DOMHelper.getAttribute(ele,"name", false);
					// Elements without a name attribute give a null attrValue and do not match.
					if (name.equals(attrValue)) {
						if (errorElement == null) {
							// found
							errorElement = ele;
						} else {
							// duplicate
							errorElement = null;
							break;
						}
					}
				} catch (XMLException exc) {
					// name cannot be read, skip this element
				}
			}
			return errorElement;
		}
		// WSDL checks
		private void checkDefinition(Definition def) {
			// 1. Check references
			
			// 1.1. Check port types
			Map portTypes = def.getPortTypes();
			for (Iterator iter = portTypes.values().iterator();iter.hasNext();) {
				PortType portType = (PortType)iter.next();
				// isUndefined is true for a port type that is referenced but has no definition.
				// Such a port type is reported without a location and its operations are not
				// checked.
				if (portType.isUndefined()) {
					this.assertionFailed(def,new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-portType").arg(portType.getQName()), null, null, null, null);
				} else {
					// check operations
					checkOperations(def,portType);
				}
			}
			
			// 1.2. Check messages
			Map messages = def.getMessages();
			for (Iterator iter = messages.values().iterator();iter.hasNext();) {
				Message message = (Message)iter.next();
				// Likewise for messages: only defined messages have their parts checked.
				if (message.isUndefined()) {
					this.assertionFailed(def,new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-message").arg(message.getQName()), null, null, null, null);
				} else {
					// check parts
					checkParts(def,message);
				}
			}
			
			// 1.3. Check bindings
			Map bindings = def.getBindings();
			for (Iterator iter = bindings.values().iterator();iter.hasNext();) {
				Binding binding = (Binding)iter.next();
				// Bindings are only checked for being defined; their contents are not examined
				// here.
				if (binding.isUndefined()) {
					this.assertionFailed(def,new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-binding").arg(binding.getQName()), null, null, null, null);
				}
			}
		}

		private void checkOperations(Definition def, PortType portType) {
			// get all operations
			Map requests = new HashMap();
			Map responses = new HashMap();
			List operations = portType.getOperations();
			for (Iterator iter = operations.iterator();iter.hasNext();) {
				Operation operation = (Operation)iter.next();
				if (operation.isUndefined()) {
					// undefined operation
					this.assertionFailed(def,
					    new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-operation").arg(portType.getQName()).arg(operation.getName()),
					    "portType", portType.getQName().getLocalPart(), "operation", operation.getName());
				} else {
					// get input & output
					Input input = operation.getInput();
					Output output = operation.getOutput();
					if (input != null) {
						// A missing input name is derived, with "Request" as the postfix for
						// request-response and "Response" for solicit-response (see getIOName).
						String inputName = getIOName(input.getName(), operation, "Request", "Response");
						// put returns the input already stored under this name, so a non-null
						// result means a repeat. The later input replaces the earlier one, so each
						// further repeat is reported again.
						if (requests.put(inputName,input) != null) {
							// the same input name is used for two or more inputs of this port type
							this.assertionFailed(def, 
							    new org.ixretia.policy.localization.L10n("validation.validator.wsdl.duplicate-input").arg(portType.getQName()).arg(operation.getName()).arg(inputName),
								"portType", portType.getQName().getLocalPart(), 
								"operation", operation.getName());
							  
						}
					}
					if (output != null) {
						// Derived output names use the postfix "Response" for request-response and
						// "Solicit" for solicit-response.
						String outputName = getIOName(output.getName(), operation,"Response","Solicit");
						if (responses.put(outputName,output) != null) {
							// the same output name is used for two or more outputs of this port type
							this.assertionFailed(def, 
								new org.ixretia.policy.localization.L10n("validation.validator.wsdl.duplicate-output").arg(portType.getQName()).arg(operation.getName()).arg(outputName), 
								"portType", portType.getQName().getLocalPart(), 
								"operation", operation.getName());
						}
					}
				}
			}
		}

		/**
		 * Returns name unchanged unless it is null or empty; otherwise the name is built from the
		 * operation name and style. For operation "getQuote", request-response gives input
		 * "getQuoteRequest" and output "getQuoteResponse". Solicit-response gives input
		 * "getQuoteResponse" and output "getQuoteSolicit". Any other style gives "getQuote".
		 */
		private String getIOName(String name, Operation operation, String reqrespPostfix, String solicitPostfix) {
			if (name == null || name.length() == 0) {
				// name is omitted => derive the default name from the operation name and style
				OperationType operationType = operation.getStyle();
				if (operationType.equals(OperationType.REQUEST_RESPONSE)) {
					name = operation.getName() + reqrespPostfix;
				} else if (operationType.equals(OperationType.SOLICIT_RESPONSE)) {
					name = operation.getName() + solicitPostfix;
				} else {
					name = operation.getName();
				}
			}
			return name;
		}
		
		private void checkParts(Definition def, Message message) {
			Map partMap = message.getParts();
			for (Iterator iter = partMap.values().iterator();iter.hasNext();) {
				Part part = (Part)iter.next();
				// A part may name a type, an element, both or neither. Each non-null reference is
				// checked on its own against the sets built in the constructor, so one part can
				// cause two failures.
				QName partType = part.getTypeName();
				QName partElement = part.getElementName();
				// The lookup is by exact QName, namespace and local part, so a type matches only
				// if a loaded schema with that target namespace declares a type of that name.
				if (partType != null && !this.declaredTypes.contains(partType)) {
					assertionFailed(def,
						new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-part-type").arg(message.getQName()).arg(part.getName()).arg(partType),
						"message", message.getQName().getLocalPart(), 
						"part", part.getName());
				}
				if (partElement != null && !this.declaredElements.contains(partElement)) {
					assertionFailed(def,
						new org.ixretia.policy.localization.L10n("validation.validator.wsdl.undefined-part-element").arg(message.getQName()).arg(part.getName()).arg(partElement),
						"message", message.getQName().getLocalPart(), 
						"part", part.getName());
				}
			}
		}
	}
}
