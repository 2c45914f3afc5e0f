package org.ixretia.policy.client.model;

/**
 * A resource that took part in a validation.
 */
public interface Resource {

    /**
     * The part a resource played in a validation.
     */
    enum Role {
        POLICY_REPORT,
        SOURCE,
        TECHNICAL_POLICY,
        ASSERTION,
        /**
         * The role for a resource none of the other roles describe.
         */
        UNSPECIFIED
    }

    String getUrl();

    String getName();

    Role getRole();
}
