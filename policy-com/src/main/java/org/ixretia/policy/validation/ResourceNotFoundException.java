package org.ixretia.policy.validation;

import org.hp.ixretia.localization.L10n;

/**
 * Exception indicating no resource has been found during resource retrieval.
 */
public class ResourceNotFoundException extends ResourceException {
    private static final long serialVersionUID = 7197071081556797801L;

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param resourceURI
     *            resource URI
     */
    public ResourceNotFoundException(L10n message, String resourceURI) {
        // Behaves like ResourceException; the separate type lets callers tell a missing resource
        // apart from other retrieval failures.
        super(message, resourceURI);
    }

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param resourceURI
     *            resource URI
     * @param cause 
     *            cause
     */
    public ResourceNotFoundException(L10n message, String resourceURI, Throwable cause) {
        super(message, resourceURI, cause);
    }
 }
