/*
 * Base holder for the descriptive fields of one validated assertion, filled from a policy
 * assertion and its definition metadata; subclasses add result-specific fields.
 */
package com.ixretia.policy.validation.listeners;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.technical.PolicyAssertion;

public abstract class AssertionItem {

    private Metadata technicalPolicyMetadata;
    private String assertionURL;
    private String assertionNo;
    private int severity;
    private boolean optionality;
    private String name;
    private String description;
    private String assertionID;

    public String getAssertionNo() {
        return assertionNo;
    }

    public void setAssertionNo(String assertionNo) {
        this.assertionNo = assertionNo;
    }

    public String getAssertionURL() {
        return assertionURL;
    }

    public void setAssertionURL(String assertionURL) {
        this.assertionURL = assertionURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getOptionality() {
        return optionality;
    }

    public void setOptionality(boolean optionality) {
        this.optionality = optionality;
    }


    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public Metadata getTechnicalPolicyMetadata() {
        return technicalPolicyMetadata;
    }

    public void setTechnicalPolicyMetadata(Metadata technicalPolicyMetadata) {
        this.technicalPolicyMetadata = technicalPolicyMetadata;
    }

    public String getAssertionID() {
        return assertionID;
    }

    public void setAssertionID(String assertionID) {
        this.assertionID = assertionID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copies the descriptive fields from the assertion, its technical policy and its definition
     * metadata; the assertion must have both a definition and a technical policy, and the
     * definition must carry metadata, since each is dereferenced.
     */
    public void fillBasicAssertionFields(PolicyAssertion assertion) {
        Metadata metadata = assertion.getAssertionDefinition().getMetadata();
        setTechnicalPolicyMetadata(assertion.getTechnicalPolicy().getMetadata());
        // The URL is the metadata's path plus any query or fragment of its request URI, or the
        // normalized request URI when the path is null.
        setAssertionURL(ResourceSet.getResourcePath(metadata));
        setAssertionNo(assertion.getID());
        setSeverity(assertion.getSeverity());
        // Optionality is true only when the severity equals PolicyAssertion.OPTIONAL_SEVERITY.
        setOptionality((assertion.getSeverity() == PolicyAssertion.OPTIONAL_SEVERITY));
        setName(metadata.getName());
        // Both the assertion number and the assertion ID are set from the same getID value.
        setAssertionID(assertion.getID());
        setDescription(metadata.getDescription());
    }
}
