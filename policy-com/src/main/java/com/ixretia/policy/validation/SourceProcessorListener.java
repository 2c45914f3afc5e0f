package com.ixretia.policy.validation;

import java.util.Map;

/**
 * Gives access to the exceptions that occurred while reading individual resources.
 */
public interface SourceProcessorListener {

    /**
     * Gets a map containing all exceptions that occured while
     * reading individual resources.
     */
    Map getResourceExceptions();

    /**
     * Sets a map that contains all exceptions that may occured while reading
     * individual resources.
     */
    void setResourceExceptions(Map resourceExceptions);

}
