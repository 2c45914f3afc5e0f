package org.ixretia.policy.validation;

import org.w3c.dom.Element;

/**
 * Interface for configurable extensions
 */
public interface ConfigurableExtension {

    /**
     * Initialize extension from XML configuration
     * 
     * @param configuration XML element from configuration file
     */
    public void initialize(Element configuration);
}
