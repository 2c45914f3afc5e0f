package com.ixretia.policy.validation.listeners;

import com.ixretia.policy.validation.SourceProcessorListener;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionStatistics;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.Position;
import org.ixretia.xml.XPointer;
import org.w3c.dom.Element;

/**
 * This listener logs events into output stream.
 * 
 */
public class ValidationToStreamListener implements ValidationListener, SourceProcessorListener {

    /**
     * This is stream where all log messages are written.
     */
    private PrintStream outputStream;

    /**
     * To identify if Resource represents URI or physical path in fs.
     */
    private String fileScheme;

    /**
     * Count of assertions which have finished successfully.
     */
    private int okAssertions;

    /**
     * Error assertions.
     */
    private Collection<ErrorAssertionItem> errorAssertions;

    /**
     * Null until setResourceExceptions is called.
     */
    Map resourceExceptions;

    /**
     * Constructor.
     * 
     * @param outputStream
     *            where to log events
     * @param fileScheme
     *            uri scheme of URI which represents resource on file system
     */
    public ValidationToStreamListener(PrintStream outputStream, String fileScheme) {
        this.outputStream = outputStream;
        this.fileScheme = fileScheme;
        // Passed assertions are only counted. Unlike failures, no items are kept for them.
        okAssertions = 0;
        errorAssertions = new LinkedList<ErrorAssertionItem>();
    }

    /**
     * Helper method for removing HTML tags from L10n hints. 
     * Simple String replace using regular expressions.
     * 
     * @param hint  Hint to remove tags from.
     * @return  String without tags.
     */
    private String removeHTML(String hint) {
    	
    	if (hint == null) {
    		return "";
    	}
    	
    	// Closing tags are removed first, then any other tag: "<b>x</b>" becomes "x". Entities are
    	// left as they are.
    	return hint.replaceAll("</[^>]*>", "")
    		.replaceAll("<[^>]*>", "");
    }
    
    /**
     * Remove hash and file scheme from URI to show user a better Resource
     * identification.
     * 
     * @param uri string representation of URI
     * @return uri without hash and scheme
     */
    private String removeHash(String uri) {

        // remove file scheme
        if (uri.startsWith(fileScheme)) {
            // The prefix match is case-sensitive. With fileScheme "file:", "file:/tmp/a.xml#f"
            // becomes "/tmp/a.xml". The uri must not be null; callers check before calling.
            uri = uri.substring(fileScheme.length());
        }
        // remove hash if present
        int index = uri.indexOf("#");
        if (index == -1) {
            return uri;
        }

        uri = uri.substring(0, index);
        return uri;
    }

    /**
     * See specification of ValidationListener interface.
     * 
     * The plain text hint is wrapped into a localized message.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, String hint, Throwable cause, String xpointer, int line, int column) {
        // The plain hint becomes the argument of the "generic.l10n.hint" message, so both
        // overloads share one code path.
        assertionFailed(document, assertion, errorCode, new L10n("generic.l10n.hint").arg(hint), cause, xpointer, line, column);
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, org.hp.ixretia.localization.L10n hint, Throwable cause, String xpointer, int line, int column) {
        // The message key depends on whether the line is known. The line is appended as the fourth
        // argument in both cases, after name, URI and hint.
        L10n l10n = createFailedMessage(document, assertion, hint, line < 0 ? "tool.validate.assertion-failed" : "tool.validate.assertion-failed-line");
        l10n.arg(line);
        // The message is printed before the item is recorded.
        outputStream.println(l10n.getString());

        ErrorAssertionItem item = new ErrorAssertionItem();
        // basic attributes of the assertion
        item.fillBasicAssertionFields(assertion);
        item.fillErrorAssertionFields(document, errorCode, hint, cause, xpointer, line, column);
        item.setFailed(true);
        errorAssertions.add(item);
    }

    /**
     * See specification of ValidationListener interface.
     * 
     * The plain text hint is wrapped into a localized message.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, String hint, Throwable cause, Element errorElement) {
        assertionFailed(document, assertion, errorCode, new L10n("generic.l10n.hint").arg(hint), cause, errorElement);
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, org.hp.ixretia.localization.L10n hint, Throwable cause, Element errorElement) {

        // Same derivation as in ValidationCacheListener. -1 means unknown and is passed on
        // unchanged.
        String xpointer = errorElement == null ? null : new XPointer(errorElement).getXPointer();
        int line = -1;
        int column = -1;
        if (document != null && errorElement != null) {
            Position pos = document.getPosition(errorElement);
            if (pos != null) {
                line = pos.getLine();
                column = pos.getColumn();
            }
        }

        assertionFailed(document, assertion, errorCode, hint, cause, xpointer, line, column);
    }

    private L10n createFailedMessage(Resource document, PolicyAssertion assertion, org.hp.ixretia.localization.L10n hint, String key) {
        L10n l10n = new L10n(key);
        try {
            // Any failure while reading the name gives an empty argument, so the message is still
            // printed. Arguments are name, URI, hint, in the order the keys expect.
            l10n.arg(assertion.getAssertionDefinition().getMetadata().getName());
        } catch (Exception e) {
            l10n.arg("");
        }

        if (document != null && document.getURI() != null) {
            l10n.arg(removeHash(document.getURI()));
        } else {
            l10n.arg("");
        }
        
        if (hint != null) {
        	l10n.arg(removeHTML(hint.getString()));
        } else {
            l10n.arg("");
        }

        return l10n;
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionImplementationError(Resource document, PolicyAssertion assertion, Throwable exception) {
        L10n l10n = createErrorMessage(assertion);
        // A missing exception or message gives an empty argument, not "null".
        if (exception != null && exception.getLocalizedMessage() != null) {
            l10n.arg(exception.getLocalizedMessage());
        } else {
            l10n.arg("");
        }
        outputStream.println(l10n.getString());

        ErrorAssertionItem item = new ErrorAssertionItem();
        item.fillBasicAssertionFields(assertion);
        item.fillErrorAssertionFields(document, exception);
        item.setFailed(false);
        errorAssertions.add(item);
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionImplementationError(Resource document, PolicyAssertion assertion, org.hp.ixretia.localization.L10n errorMessage) {
        L10n l10n = createErrorMessage(assertion);
        if (errorMessage != null) {
            l10n.arg(errorMessage.getString());
        } else {
            l10n.arg("");
        }
        outputStream.println(l10n.getString());

        ErrorAssertionItem item = new ErrorAssertionItem();
        // basic attributes of the assertion
        item.fillBasicAssertionFields(assertion);
        item.fillErrorAssertionFields(document, errorMessage);
        item.setFailed(false);
        errorAssertions.add(item);
    }

    private L10n createErrorMessage(PolicyAssertion assertion) {
        L10n l10n = new L10n("tool.validate.assertion-implementation-error");
        try {
            l10n.arg(assertion.getAssertionDefinition().getMetadata().getName());
        } catch (Exception e) {
            l10n.arg("");
        }
        return l10n;
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionNotApplicable(Resource document, PolicyAssertion assertion) {
        // Not-applicable assertions are printed but are neither recorded nor counted.
        outputStream.println(createValidMessage(document, assertion, "tool.validate.assertion-not-applicable").getString());
    }

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionOK(Resource document, PolicyAssertion assertion) {
        // Nothing is printed for a passed assertion; only the counter grows.
        okAssertions++;
    }

    private L10n createValidMessage(Resource document, PolicyAssertion assertion, String key) {
        // Here the URI comes before the name, the reverse of createFailedMessage.
        L10n l10n = new L10n(key);
        if (document != null && document.getURI() != null) {
            l10n.arg(removeHash(document.getURI()));
        } else {
            l10n.arg("");
        }
        try {
            l10n.arg(assertion.getAssertionDefinition().getMetadata().getName());
        } catch (Exception e) {
            l10n.arg("");
        }
        return l10n;
    }

    /**
     * Returns statistics of passed and failed assertions. A failed assertion
     * is counted once per policy and assertion number.
     */
    public AssertionStatistics getStatistics() {
        AssertionStatisticsImpl stats = new AssertionStatisticsImpl();

        stats.setPassedAssertionsCount(okAssertions);
        
        // go through all assertion items and find out do errors counts
        Set<String> duplicitySet = new HashSet<String>(2 * errorAssertions.size());
        // Same de-duplication as in ValidationCacheListener: failures are counted once per policy
        // path (or URI) and assertion number, under the first item's severity.
        for (Iterator iter = errorAssertions.iterator(); iter.hasNext();) {
            AssertionItem item = (AssertionItem)iter.next();
            Metadata metadata = item.getTechnicalPolicyMetadata();
            String key = (metadata.getPath() == null ? metadata.getURI() : metadata.getPath()) + "/:/" + item.getAssertionNo();
            if (!duplicitySet.contains(key)) {
                stats.incrementFailedAssertionsCount(item.getSeverity());
                duplicitySet.add(key);
            }
        }

        return stats;
    }

	/**
	 * Returns the map of resource exceptions.
	 * @return map of resource exceptions
	 */
	public Map getResourceExceptions() {
		return resourceExceptions;
	}

	/**
	 * Sets the map of resource exceptions.
	 * @param resourceExceptions map of resource exceptions
	 */
	public void setResourceExceptions(Map resourceExceptions) {
		this.resourceExceptions = resourceExceptions;
	}
}
