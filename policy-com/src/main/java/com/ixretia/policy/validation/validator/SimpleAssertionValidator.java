package com.ixretia.policy.validation.validator;

import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.w3c.dom.Element;

/**
 * Simple validator for an assertion validator.  This validator will reduce duplication
 * of functionality across new Assertion validators.
 */
public abstract class SimpleAssertionValidator implements AssertionValidator {

    /**
     * Validate a single source against a single assertion
     *
     * @param listener The listener for results reported by the validation process
     * @param source The source being validated
     * @param assertion The current assertion being validated
     * @param definition The definition of this assertion
     * @param context The validation context for this validation
     * @throws Exception If any errors occur during validation
     */
    protected abstract void validate(ValidationListener listener,
                          Resource source,
                          PolicyAssertion assertion,
                          Element definition,
                          ValidationContext context) throws Exception;

    /**
     * Each source of the given type is checked against every assertion, with sources in the outer
     * loop. For example, 2 sources and 3 assertions give 6 calls, and an empty array gives none.
     */
    public void validate(ValidationListener listener,
                         SourceCollection sources,
                         SourceType sourceType,
                         ValidatedAssertion[] assertions,
                         ValidationContext context) {
        Resource[] applicableSources = sources.getSources(sourceType);
        for (int i = 0; i < applicableSources.length; i++) {
            for (int j = 0; j < assertions.length; j++) {
                try {
                    validate(listener,
                              applicableSources[i],
                              assertions[j].getPolicyAssertion(),
                              assertions[j].getValidationDefinition().getDefinition(),
                              context);
                } catch (Exception e) {
                    // Reporting the failure instead of rethrowing lets the remaining pairs still
                    // run. Failures while fetching the definition also land here. Only Exception
                    // is caught, so an Error ends the whole run.
                    listener.assertionImplementationError(applicableSources[i], assertions[j].getPolicyAssertion(), e);
                }
            }
        }
    }
}
