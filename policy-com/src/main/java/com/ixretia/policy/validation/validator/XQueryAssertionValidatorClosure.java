/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixretia.policy.validation.validator;

class XQueryAssertionValidatorClosure {
}
