package org.ixretia.policy.client.model;

/**
 * Outcome of one assertion of a technical policy on a source.
 */
public interface Assertion {

    /**
     * Each assertion has its own code, separate from the code of the Result that lists it.
     */
    ResultCode getResultCode();

    String getSeverityName();

    Resource getAssertionDefinition();

    /**
     * @return the hint of a failure, null when the assertion holds
     */
    String getHint();

    /**
     * @return the place of a failure, null when the assertion holds
     */
    Location getLocation();
}
