package com.ixretia.policy.util;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;

import com.ixretia.policy.store.Constants;

import org.hp.ixretia.http.HTTPException;
import org.hp.ixretia.localization.LocalizedException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Error reported by a repository's REST interface, read from the body of its HTTP error response:
 * <pre>
 * &lt;rest:error code="{http://ixretia.com/2005/05/soa/resource}documentNotFound" url="request URL"/&gt;
 * </pre>
 * The message has the key <code>rest.</code> + the local part of the code, with the URL as argument.
 */
public class RestException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * Error codes.
     */
    public static final class Code {

        public static final QName DOCUMENT_ALREADY_EXISTS = new QName(Constants.REST_NS, "documentAlreadyExists", "rest");
        public static final QName DOCUMENT_NOT_FOUND = new QName(Constants.REST_NS, "documentNotFound", "rest");
        public static final QName ACCESS_DENIED = new QName(Constants.REST_NS, "accessDenied", "rest");
    }

    private final QName code;

    private final String url;

    /**
     * Constructor
     *
     * @param cause the HTTP error response
     * @throws XMLException if its body is no error document
     */
    public RestException(HTTPException cause) throws XMLException {
        // The whole response body is parsed as XML, and its root element is read as the rest:error
        // element.
        this(DOMHelper.parse(new InputSource(new ByteArrayInputStream(cause.getResponseAsArray())), null), cause);
    }

    private RestException(Element error, HTTPException cause) throws XMLException {
        // The code attribute is required and is read in {namespace}local form by QName.valueOf.
        // The url attribute is optional, so url may be null.
        this(QName.valueOf(DOMHelper.getAttribute(error, "code", true)), DOMHelper.getAttribute(error, "url", false),
            cause);
    }

    private RestException(QName code, String url, HTTPException cause) {
        super(new L10n("rest." + code.getLocalPart()).arg(url), cause);
        this.code = code;
        this.url = url;
    }

    public QName getCode() {
        return code;
    }

    public String getURL() {
        return url;
    }
}
