package org.ixretia.policy.validation;

import javax.xml.namespace.QName;

import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.w3c.dom.Element;

/**
 * Interface for validation listener
 */
public interface ValidationListener {

    /**
     * Assertion correctly applied on resource callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     */
    void assertionOK(Resource source, PolicyAssertion assertion);

    /**
     * Assertion not applicable to given resource callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     */
    void assertionNotApplicable(Resource source, PolicyAssertion assertion);

    /**
     * Assertion failed callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     * @param code
     *            error QName code
     * @param message
     *            error message
     * @param exception
     *            throwed exception
     * @param location
     *            location
     * @param startLine
     *            start line
     * @param startColumn
     *            start column
     */
    void assertionFailed(Resource source, PolicyAssertion assertion, QName code, L10n message, Throwable exception,
            String location, int startLine, int startColumn);

    /**
     * Assertion failed callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     * @param code
     *            error QName code
     * @param message
     *            error message
     * @param exception
     *            throwed exception
     * @param item
     *            DOM item
     */
    void assertionFailed(Resource source, PolicyAssertion assertion, QName code, L10n message, Throwable exception,
            Element item);

    /**
     * Assertion implementation error callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     * @param exception
     *            error cause
     */
    void assertionImplementationError(Resource source, PolicyAssertion assertion, Throwable exception);

    /**
     * Assertion implementation error callback
     * 
     * @param source
     *            resource
     * @param assertion
     *            assertion
     * @param reason
     *            reason
     */
    void assertionImplementationError(Resource source, PolicyAssertion assertion, L10n reason);
}
