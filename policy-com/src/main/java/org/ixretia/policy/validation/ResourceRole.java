package org.ixretia.policy.validation;

/**
 * An enumeration describing resource role.
 */
public enum ResourceRole {

    /**
     * The role is not specified.
     */
    UNSPECIFIED("Unspecified"),

    /**
     * A validated resource is requested.
     */
    VALIDATED_SOURCE("ValidatedSource"),

    /**
     * A technical policy is requested.
     */
    TECHNICAL_POLICY("TechnicalPolicy"),

    /**
     * A policy report descriptor is requested.
     */
    POLICY_REPORT("PolicyReport");

    private final String label;

    ResourceRole(String label) {
        this.label = label;
    }
    
    /**
     * Gives the label rather than the constant name, e.g. VALIDATED_SOURCE prints as
     * "ValidatedSource".
     */
    public String toString() {
        return this.label;
    }
 }
