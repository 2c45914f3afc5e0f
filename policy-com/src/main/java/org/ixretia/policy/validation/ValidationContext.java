package org.ixretia.policy.validation;

import java.util.Set;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.assertion.SourceType;

/**
 * Validation context
 */
public interface ValidationContext {

    /**
     * Get list of credentials
     * 
     * @return list of credentials
     */
    CredentialsList getCredentials();

    /**
     * Get resource locator
     * 
     * @return resource locator
     */
    ResourceLocator getResourceLocator();

    /**
     * Get validated source types
     * 
     * @return validated source types
     */
    Set<SourceType> getValidatedSourceTypes();

    /**
     * Add validated source type
     * 
     * @param sourceType
     *            validated source type to add
     */
    void addValidatedSourceType(SourceType sourceType);

    /**
     * Use source parsers method. Enable source parsing.
     * 
     * @return true if source parsers should be used
     */
    public boolean useSourceParsers();
}
