package org.ixretia.policy.client.model;

import java.util.List;

/**
 * Result of the validation of one source against technical policies.
 */
public interface Result {

    /**
     * The code for this source as a whole; each assertion carries its own.
     */
    ResultCode getResultCode();

    Resource getSource();

    List<Assertion> getAssertions();

    /**
     * @return the hints of a failed validation, null when there are none
     */
    List<String> getHints();
}
