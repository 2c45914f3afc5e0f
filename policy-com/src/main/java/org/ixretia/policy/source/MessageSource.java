package org.ixretia.policy.source;

import java.util.List;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Message document: a SOAP envelope with the WSDL that describes it and its transport headers.
 * Content and description are given either inline or by an href attribute (relative to the message).
 * <pre>
 * &lt;msg:message type="http://ixretia.com/2005/10/soa/messaging/http/request"&gt;
 *     &lt;msg:transportHeaders&gt;POST /service HTTP/1.1
 * SOAPAction: "urn:op"&lt;/msg:transportHeaders&gt;
 *     &lt;msg:description href="service.wsdl"/&gt;
 *     &lt;msg:content&gt;&lt;soap:Envelope&gt;...&lt;/soap:Envelope&gt;&lt;/msg:content&gt;
 * &lt;/msg:message&gt;
 * </pre>
 */
public class MessageSource {

    /** Type of a request message, the default. */
    public static final String HTTP_REQUEST = "http://ixretia.com/2005/10/soa/messaging/http/request";

    private final String typeURI;

    private final String transportHeaders;

    private final String contentReference;

    private final Element content;

    private final String descriptionReference;

    private final Element description;

    /**
     * Constructor
     *
     * @param message the msg:message element
     * @throws XMLException if the element is no message
     */
    public MessageSource(Element message) throws XMLException {
        if (!PolicyConstants.Element.MSG_MESSAGE.equals(DOMHelper.getElementName(message))) {
            throw new XMLException(new L10n("policy.not-message").arg(DOMHelper.getElementName(message)));
        }
        String type = DOMHelper.getAttribute(message, PolicyConstants.Attribute.TYPE, false);
        // A missing type attribute means an HTTP request, so typeURI is never null.
        typeURI = type == null ? HTTP_REQUEST : type;
        Element headers = DOMHelper.getElement(message, PolicyConstants.Element.MSG_TRANSPORT_HEADERS, false);
        // Null when there is no transportHeaders element; otherwise the element's text, start line
        // included.
        transportHeaders = headers == null ? null : DOMHelper.getText(headers);
        Element c = DOMHelper.getElement(message, PolicyConstants.Element.MSG_CONTENT, false);
        // The reference and the inline element are read from the same element, so either, both or
        // neither may be null.
        contentReference = reference(c);
        content = inline(c);
        Element d = DOMHelper.getElement(message, PolicyConstants.Element.MSG_DESCRIPTION, false);
        descriptionReference = reference(d);
        description = inline(d);
    }

    /**
     * Null when the element is absent or has no href.
     */
    private static String reference(Element e) throws XMLException {
        return e == null ? null : DOMHelper.getAttribute(e, PolicyConstants.Attribute.HREF, false);
    }

    /**
     * Only the first child element is taken as the inline document; later siblings are ignored,
     * and no child element gives null.
     */
    private static Element inline(Element e) {
        List l = DOMHelper.getElements(e);
        return l.isEmpty() ? null : (Element) l.get(0);
    }

    public String getTypeURI() {
        return typeURI;
    }

    /**
     * @return the HTTP start line and headers, or null
     */
    public String getTransportHeaders() {
        return transportHeaders;
    }

    public String getContentReference() {
        return contentReference;
    }

    public Element getContent() {
        return content;
    }

    public String getDescriptionReference() {
        return descriptionReference;
    }

    public Element getDescription() {
        return description;
    }
}
