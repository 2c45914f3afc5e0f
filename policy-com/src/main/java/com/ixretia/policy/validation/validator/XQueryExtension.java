package com.ixretia.policy.validation.validator;

/**
 * Callbacks to Java from XQuery PM extensions.
 *
 */
public interface XQueryExtension {
    /**
     * @return namespace URI of the extension functions
     */
    String getNamespace();
}
