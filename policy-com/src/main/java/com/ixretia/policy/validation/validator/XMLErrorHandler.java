/*
 * Collects SAX parse errors and forwards each to the listener as an assertion failure with its
 * line and column. Callers call reset before each parse to set the assertion and clear the ok
 * flag, then read isCorrect afterwards. Warnings are dropped. Errors are reported and parsing goes
 * on, while fatal errors are reported and then end parsing by throwing a marked SAXException.
 */
package com.ixretia.policy.validation.validator;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.ValidationListener;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLErrorHandler implements ErrorHandler {
	
	/**
	 * Message of the exception thrown from fatalError, which lets callers tell an error already
	 * sent to the listener from one they must still report.
	 */
	public static final String REPORTED_EXCEPTION = "AlreadyReported";
	private ValidationListener listener;
    private PolicyAssertion    assertion;
    private ResourceLocator	   locator;
    /**
     * xpointer and ignoreLocation are not touched by reset and apply to every later report; with
     * ignoreLocation set, -1 is sent for both line and column.
     */
    private String			   xpointer;
    private boolean			   ignoreLocation;
	private boolean ok;

	
	public XMLErrorHandler(ValidationListener listener, ResourceLocator locator) {
		this.listener = listener;
        this.locator = locator;
		this.xpointer = null;
		this.ignoreLocation = false;
	}

    public void reset(PolicyAssertion assertion) {
        this.assertion = assertion;
        this.ok = true;
    }
	
	public void setErrorXPointer(String xpointer) {
		this.xpointer = xpointer;
	}

	public void setErrorIgnoreLocation(boolean ignoreLocation) {
		this.ignoreLocation = ignoreLocation;
	}

    public boolean isCorrect() {
        return this.ok;
    }
	public void warning(SAXParseException exception) throws SAXException {
	}

	public void error(SAXParseException exception) throws SAXException {
        reportError(exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
        reportError(exception);
        throw new SAXException(REPORTED_EXCEPTION, exception);
    }

    private void reportError(SAXParseException exception) {
        ok = false;
        try {
            String uri = exception.getSystemId();
            // The error's system id selects the resource it belongs to. With no system id, the
            // report has no resource and the message is left as it is.
            Resource source = uri == null ? null : locator.getResource(uri,ResourceRole.VALIDATED_SOURCE);
            String msg = fixSourceReferences(source, exception.getMessage());
            listener.assertionFailed(source,assertion,null,new L10n("validation.validator.xquery.hint").arg(msg),exception,this.xpointer,this.ignoreLocation ? -1 : exception.getLineNumber(),this.ignoreLocation ? -1 : exception.getColumnNumber());
        } catch (ResourceException e) {
            listener.assertionImplementationError(null, assertion, e);
        } catch (CredentialsException e) {
            listener.assertionImplementationError(null, assertion, e);
        }
    }

    /**
     * Replaces every occurrence of the source URI in msg with the resource's "ResourceName"
     * metadata. For example, URI "file:/a.xml", name "A" and message "bad at file:/a.xml, see
     * file:/a.xml" give "bad at A, see A". A null source or a null or empty message returns msg
     * unchanged.
     */
    public static String fixSourceReferences(Resource source, String msg) {
        if (source == null) return msg;
        if (msg == null || msg.length() == 0) return msg;

        // replace all references using the URI with the ResourceName
        String sourceURI = source.getURI();

        String sourceResourceName = (String) source.getMetadata().get("ResourceName");

        int from = 0;
        int idx;
        while ((idx = msg.indexOf(sourceURI, from)) != -1) {
            msg = msg.substring(0, idx)
                    + sourceResourceName
                    + msg.substring(idx+sourceURI.length());
            // The search resumes just after the inserted name, so a name that itself contains the
            // URI is not replaced again.
            from = idx + sourceResourceName.length();
        }
        return msg;
    }
}
