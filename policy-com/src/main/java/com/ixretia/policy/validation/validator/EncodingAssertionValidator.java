/*
 * Checks that a resource parses as XML and that its character encoding appears in an allowed,
 * whitespace-separated list. validate first loads the content as XML, then getDocumentInfo runs a
 * Xerces XNI parse into DocumentHandler. The handler records the XML declaration's version and
 * encoding and the encoding the parser reports at document start, and throws a marker exception at
 * any other event handled by a throwing method so the parse stops early. The declared encoding is
 * tried first and the parser-reported one only when no encoding is declared.
 */
package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.ValidationConstants;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.w3c.dom.Element;

/**
 * A validator for encoding assertion.
 *
 */
public class EncodingAssertionValidator extends SimpleAssertionValidator {

    /**
     * Assertion parameter holding the allowed encodings; it takes priority over the definition
     * attribute below, which shares the same name.
     */
    private static final String PARAMETER_NAME = "encodings";
    private static final String ATTRIBUTE_NAME = "encodings";

    public QName getDialect() {
        return ValidationConstants.Dialect.ENCODING;
    }

    protected void validate(ValidationListener listener,Resource source,PolicyAssertion assertion,Element definition,ValidationContext context) throws Exception {
        
        // Content that cannot be loaded as XML is reported as not-xml, and the encoding check is
        // skipped.
        try {
            source.getContentAsXML();
        } catch (Exception e) {
            listener.assertionFailed(source,assertion,null,new L10n("validation.validator.encoding.not-xml"),e,null);
            return;
        }
        
        String[] info;
        try {
            // A parse error raised through the error handler lands here and is reported as
            // cannot-detect, with the exception text as argument.
            info = getDocumentInfo(source);
        } catch (Exception e) {
            listener.assertionFailed(source,assertion,null,new L10n("validation.validator.encoding.cannot-detect").arg(e.toString()),e,null);
            return;
        }
        

        String encodings = assertion.getParameters().get(PARAMETER_NAME);
        if (encodings == null) encodings = DOMHelper.getAttribute(definition,ATTRIBUTE_NAME,true);
        // Tabs and line breaks become spaces and the list is padded and lowercased, so each entry
        // is bounded by spaces: "UTF-8\tISO-8859-1" becomes " utf-8 iso-8859-1 ", and looking up "
        // utf-8 " matches only a whole entry, never "x-utf-8".
        encodings = (" " + encodings.replace('\t',' ').replace('\n',' ').replace('\r',' ') + " ").toLowerCase();

        // A declared encoding that is not listed fails even if the parser-reported encoding would
        // match, because the else branch is then never tried.
        if (info[1] != null) { // encoding given in the XML declaration
            if (encodings.indexOf((" " +  info[1] + " ").toLowerCase()) != -1) {
                listener.assertionOK(source,assertion);
                return;
            }
        } else if (info[2] != null) { // encoding detected by the parser
            if (encodings.indexOf((" " + info[2] + " ").toLowerCase()) != -1) {
                listener.assertionOK(source,assertion);
                return;
            }
        }

        // Reached when neither checked encoding is in the list, or when both are null.
        listener.assertionFailed(source,assertion,null,new L10n("validation.validator.encoding.nothing-detected"),null,null);
    }

    /**
     * Returns {version, declared encoding, parser-reported encoding}; any slot stays null if its
     * event never fired.
     */
    private static String[] getDocumentInfo(Resource source) throws XNIException,IOException {

        DocumentHandler dh = new DocumentHandler();

        try {
            // The resource URI is the system id; the raw byte stream is supplied so that Xerces
            // itself works out the encoding.
            XMLInputSource xis = new XMLInputSource(null,source.getURI(),null);
            xis.setByteStream(source.getContent());
            XML11Configuration cfg = new XML11Configuration();
            // Fatal errors and warnings are ignored, while ordinary errors are rethrown and end
            // the parse, reaching validate as a failure.
            cfg.setProperty("http://apache.org/xml/properties/internal/error-handler",new org.apache.xerces.xni.parser.XMLErrorHandler() {
                public void fatalError(String domain,String key,XMLParseException exception) throws XNIException {}
                public void error(String domain,String key,XMLParseException exception) throws XNIException { throw exception; }
                public void warning(String domain,String key,XMLParseException exception) throws XNIException {}
            });
            cfg.setDocumentHandler(dh);
            cfg.setInputSource(xis);
            cfg.parse(false);
        } catch (XNIException e) {
            // Compared by reference, so only the handler's own marker exception, carrying this
            // exact string instance, is swallowed; parser errors with other messages propagate.
            if (e.getMessage() != DocumentHandler.TERMINATION_MESSAGE)
                throw e;
        }

        return dh.info;
    }

    /**
     * Pseudo handle that allows to get encoding info.
     */
    private static class DocumentHandler implements XMLDocumentHandler {

        /**
         * Marker message used to tell the handler's deliberate stop apart from real parse errors.
         */
        public static final String TERMINATION_MESSAGE = "AnyMessage";

        /**
         * Index 0 holds the declared version, 1 the declared encoding and 2 the encoding passed to
         * startDocument.
         */
        public String[] info = new String[3];

        public XMLDocumentSource getDocumentSource() {
            return null;
        }

        public void setDocumentSource(XMLDocumentSource source) {}

        /**
         * The encoding information arrives before content, so this and each of the other throwing
         * callbacks stops the parse once content or document end is reached.
         */
        public void endDocument(Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void endCDATA(Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void startCDATA(Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void endElement(org.apache.xerces.xni.QName element,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void ignorableWhitespace(XMLString text,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void characters(XMLString text,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void endGeneralEntity(String name,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void textDecl(String version,String encoding,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }
        
        public void startGeneralEntity(String name,XMLResourceIdentifier identifier,String encoding,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void emptyElement(org.apache.xerces.xni.QName element,XMLAttributes attributes,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void startElement(org.apache.xerces.xni.QName element,XMLAttributes attributes,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void processingInstruction(String target,XMLString data,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void comment(XMLString text,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        public void doctypeDecl(String rootElement,String publicId,String systemId,Augmentations augs) throws XNIException {
            throw new XNIException(TERMINATION_MESSAGE);
        }

        /**
         * Both arguments may be null; encoding is null when the declaration omits it, which makes
         * validate fall back to slot 2.
         */
        public void xmlDecl(String version,String encoding,String standalone,Augmentations augs) throws XNIException {
            info[0] = version;
            info[1] = encoding;
        }

        public void startDocument(XMLLocator locator,String encoding,NamespaceContext namespaceContext,Augmentations augs) throws XNIException {
            // Records the encoding the parser reports when the document starts, used only when the
            // declaration names none.
            info[2] = encoding;
        }
    }
}
