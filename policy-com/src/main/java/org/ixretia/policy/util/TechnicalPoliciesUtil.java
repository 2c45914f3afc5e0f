package org.ixretia.policy.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.technical.TechnicalPolicy;

/**
 * Helpers for sets of technical policies.
 */
public final class TechnicalPoliciesUtil {

    private TechnicalPoliciesUtil() {
    }

    /**
     * Returns the assertions of the policies and of the policies they reference, each once.
     *
     * @param policies the policies
     * @return the assertions in policy order
     */
    public static Set<PolicyAssertion> getTechnicalPoliciesAssertions(List<TechnicalPolicy> policies) {
        // A policy referenced from several of the given ones contributes its assertions once, at
        // the place it is first reached.
        Set<PolicyAssertion> assertions = new LinkedHashSet<PolicyAssertion>();
        for (TechnicalPolicy tp : policies) {
            assertions.addAll(tp.getAllAssertions(true));
        }
        return assertions;
    }
}
