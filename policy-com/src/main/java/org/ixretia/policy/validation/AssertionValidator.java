package org.ixretia.policy.validation;

import javax.xml.namespace.QName;

import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.assertion.ValidationDefinition;
import org.ixretia.policy.technical.PolicyAssertion;

/**
 * Interface for assertion validator
 */
public interface AssertionValidator {

    /**
     * Get dialect uri
     * 
     * @return dialect uri
     */
    public QName getDialect();

    /**
     * Validate source
     * 
     * @param listener
     *            validation listener
     * @param collection
     *            source collection
     * @param sourceType
     *            source type
     * @param as
     *            validated assertions
     * @param context
     *            validation context
     */
    public void validate(ValidationListener listener, SourceCollection collection, SourceType sourceType,
            ValidatedAssertion[] as, ValidationContext context);

    /**
     * Validated assertion
     */
    public class ValidatedAssertion {

        /**
         * Only the policy assertion is read by the XSD validator; the definition travels alongside
         * it.
         */
        private PolicyAssertion assertion;

        private ValidationDefinition definition;

        /**
         * Constructor
         * 
         * @param assertion
         *            policy assertion
         * @param definition
         *            validation definition
         */
        public ValidatedAssertion(PolicyAssertion assertion, ValidationDefinition definition) {
            // Both values are stored as given, without null checks, and the getters return those
            // same references.
            this.assertion = assertion;
            this.definition = definition;
        }

        /**
         * Get policy assertion
         * 
         * @return policy assertion
         */
        public PolicyAssertion getPolicyAssertion() {
            return assertion;
        }

        /**
         * Get validation definition
         * 
         * @return validation definition
         */
        public ValidationDefinition getValidationDefinition() {
            return definition;
        }
    }
}
