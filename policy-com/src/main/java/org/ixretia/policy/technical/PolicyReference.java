package org.ixretia.policy.technical;

/**
 * Reference from a technical policy to another one: &lt;pm:policyReference href="uri"/&gt;.
 */
public class PolicyReference {

    private String uri;

    private TechnicalPolicy referencedPolicy;

    PolicyReference(String uri) {
        this.uri = uri;
    }

    /**
     * @return the URI as written in the policy
     */
    public String getURI() {
        return uri;
    }

    /**
     * @return the URI as written in the policy, or as set since
     */
    public String getReferencedPolicyURI() {
        return uri;
    }

    /**
     * Changes the URI that the next resolve reads; getURI returns the new value too.
     */
    public void setReferencedPolicyURI(String uri) {
        this.uri = uri;
    }

    /**
     * @return the referenced policy, null until the referencing policy is resolved
     */
    public TechnicalPolicy getReferencedPolicy() {
        return referencedPolicy;
    }

    void setReferencedPolicy(TechnicalPolicy referencedPolicy) {
        this.referencedPolicy = referencedPolicy;
    }
}
