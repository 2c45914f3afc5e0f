package com.ixretia.policy.validation.listeners;

import com.ixretia.policy.validation.SourceProcessorListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionStatistics;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.Position;
import org.ixretia.xml.XPointer;
import org.w3c.dom.Element;

/**
 * This structure caches validation result and it
 * can especially provide validation summary.
 */
public class ValidationCacheListener implements ValidationListener, SourceProcessorListener {
    private static final Log cat = LogFactory.getLog(ValidationCacheListener.class);

    /**
     * Default constructor.
     */
    public ValidationCacheListener() {
    }


    /**
     * Both lists are appended in event order and are never cleared, so one instance accumulates
     * results until it is discarded.
     */
    protected List<OkAssertionItem> okAssertions = new LinkedList<OkAssertionItem>();                

    protected List<ErrorAssertionItem> errorAssertions = new LinkedList<ErrorAssertionItem>();        

    /**
     * Null until setResourceExceptions is called.
     */
    Map resourceExceptions;

    /**
     * See specification of ValidationListener interface.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, L10n hint, Throwable cause, String xpointer, int line, int column) {
        if (cat.isDebugEnabled()) {
            // The message is built only when debug is on, because building it calls several
            // getters on the assertion.
            cat.debug(debug("validation.debug.assertion.failed", document, assertion).arg(errorCode).arg(hint).arg(xpointer).arg(line).arg(column).getString());
        }

        ErrorAssertionItem item = new ErrorAssertionItem();
        // basic attributes of the assertion
        item.fillBasicAssertionFields(assertion);
        // Basic fields come first, then the error location and hint.
        item.fillErrorAssertionFields(document, errorCode, hint, cause, xpointer, line, column);
        // True marks a failing assertion. Implementation errors share the list but use false.
        item.setFailed(true);
        errorAssertions.add(item);
    }


    /**
     * See specification of ValidationListener interface.
     */
    public void assertionFailed(Resource document, PolicyAssertion assertion, QName errorCode, L10n hint, Throwable cause, Element errorElement) {
        // The element is turned into a pointer and a position. -1 means unknown, which lets the
        // other overload try to find the line from the pointer.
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


    /**
     * See specification of ValidationListener interface.
     */
    public void assertionImplementationError(Resource document, PolicyAssertion assertion, Throwable exception) {
        if (cat.isDebugEnabled()) {
            // The exception is passed to the log as well, so its stack trace is written too.
            cat.debug(debug("validation.debug.assertion.implementation-error", document, assertion).arg(exception.getMessage()).getString(), exception);
        }

        ErrorAssertionItem item = new ErrorAssertionItem();
        item.fillBasicAssertionFields(assertion);
        item.fillErrorAssertionFields(document, exception);
        item.setFailed(false);
        errorAssertions.add(item);
    }


    /**
     * See specification of ValidationListener interface.
     */
    public void assertionImplementationError(Resource document, PolicyAssertion assertion, L10n errorMessage) {
        if (cat.isDebugEnabled()) {
            cat.debug(debug("validation.debug.assertion.implementation-error", document, assertion).arg(errorMessage).getString());
        }

        ErrorAssertionItem item = new ErrorAssertionItem();
        // basic attributes of the assertion
        item.fillBasicAssertionFields(assertion);
        item.fillErrorAssertionFields(document, errorMessage);
        item.setFailed(false);
        errorAssertions.add(item);
    }


    /**
     * See specification of ValidationListener interface.
     */
    public void assertionNotApplicable(Resource document, PolicyAssertion assertion) {
        // Not-applicable assertions are only logged. They are not added to either list and do not
        // appear in the statistics.
        if (cat.isDebugEnabled()) {
            cat.debug(debug("validation.debug.assertion.not-applicable", document, assertion).getString());
        }
    }


    /**
     * See specification of ValidationListener interface.
     */
    public void assertionOK(Resource document, PolicyAssertion assertion) {
        if (cat.isDebugEnabled()) {
            cat.debug(debug("validation.debug.assertion.ok", document, assertion).getString());
        }

        OkAssertionItem item = new OkAssertionItem();
        // basic attributes of the assertion
        item.fillBasicAssertionFields(assertion);
        okAssertions.add(item);
    }


    /**
     * Returns statistics of passed and failed assertions. A failed assertion
     * is counted once per policy and assertion number.
     */
    public AssertionStatistics getStatistics() {
        AssertionStatisticsImpl stats = new AssertionStatisticsImpl();

        stats.setPassedAssertionsCount(okAssertions.size());
        
        // go through all assertion items and find out do errors counts
        Set<String> duplicitySet = new HashSet<String>(2 * errorAssertions.size());
        // The key is the policy path, or the URI when there is no path, plus "/:/" and the
        // assertion number. For example, path "/p/a.xml" and assertion 3 give "/p/a.xml/:/3".
        // Repeated failures of one assertion count once, under the severity of the first item.
        // Implementation errors are in this list and are counted too.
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
     * Returns unmodifiable views of the cached ok and error assertion items.
     */
    public ValidatedAssertionItems getValidatedAssertionItems() {
        // The views are live, so items added later also show up in lists that were already
        // returned.
        return new ValidatedAssertionItems() {
                public List<OkAssertionItem> getOkAssertionItems() {
                    return Collections.unmodifiableList(okAssertions);
                }


                public List<ErrorAssertionItem> getErrorAssertionItems() {
                    return Collections.unmodifiableList(errorAssertions);
                }
            };
    }


    /**
     * Returns list of valid assertion items. The items are instances of the
     * OkAssertionItem class.
     *
     * @return list of vlid assertion items
     */
    public List<OkAssertionItem> getOkAssertionItems() {
        return Collections.unmodifiableList(okAssertions);
    }


    /**
     * Returns list of error assertion items. The items are instances of the
     * ErrorAssertionItem class. This method returns assertion items, for which the
     * event assertionFailed or assertionImplementationError was raised.
     *
     * <p> The returned list is not modifiable.</p>
     *
     * @return List of error assertion items
     */
    public List<ErrorAssertionItem> getErrorAssertionItems() {
        return Collections.unmodifiableList(errorAssertions);
    }


    /**
     * The arguments are the document URI (or null), the assertion ID and the element name of the
     * definition template. The assertion must not be null.
     */
    private L10n debug(String key, Resource document, PolicyAssertion assertion) {
        L10n msg = new org.ixretia.policy.localization.L10n(key);
        if (document == null) {
            msg.arg(null);
        } else {
            msg.arg(document.getURI());
        }
        return msg.arg(assertion.getID()).
            arg(DOMHelper.getElementName(assertion.getAssertionDefinition().getTemplate()));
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
