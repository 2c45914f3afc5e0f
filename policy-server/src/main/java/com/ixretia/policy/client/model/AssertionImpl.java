package com.ixretia.policy.client.model;

import javax.xml.namespace.QName;

import org.ixretia.policy.client.model.Assertion;
import org.ixretia.policy.client.model.Location;
import org.ixretia.policy.client.model.Resource;
import org.ixretia.policy.client.model.ResultCode;

/**
 * Outcome of an assertion, read from the database.
 */
public class AssertionImpl implements Assertion {

    private final ResultCode resultCode;

    private final String severityName;

    private final Resource assertionDefinition;

    /**
     * Not final: location and hint stay null until setErrorStuff is called.
     */
    private Location location;

    private String hint;

    /**
     * @param id the database id
     * @param resultCode the outcome
     * @param severity the severity
     * @param severityName its label
     * @param optionality whether the assertion is optional
     * @param assertionInstanceId the id of the assertion in its policy
     * @param assertionDefinition the assertion definition
     * @param technicalPolicy the policy
     */
    public AssertionImpl(String id, ResultCode resultCode, int severity, String severityName, Boolean optionality,
                         String assertionInstanceId, Resource assertionDefinition, Resource technicalPolicy) {
        this.resultCode = resultCode;
        this.severityName = severityName;
        this.assertionDefinition = assertionDefinition;
    }

    /**
     * Sets what a failure tells.
     *
     * @param location where it failed
     * @param hint the hint
     * @param stackTrace the stack trace of an exception, null when there was none
     * @param subcode the failure code, null when there is none
     */
    public void setErrorStuff(Location location, String hint, String stackTrace, QName subcode) {
        // A later call replaces both values, and passing null clears them.
        this.location = location;
        this.hint = hint;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getSeverityName() {
        return severityName;
    }

    public Resource getAssertionDefinition() {
        return assertionDefinition;
    }

    public String getHint() {
        return hint;
    }

    public Location getLocation() {
        return location;
    }
}
