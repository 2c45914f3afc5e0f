package org.ixretia.policy.validation;

import org.ixretia.policy.localization.L10n;

/**
 * No content found exception
 */
public class NoContentException extends ResourceException {

    private static final long serialVersionUID = 6341996777659574155L;

    /**
     * Constructor
     * 
     * @param resourceURI
     *            resource URI
     */
    public NoContentException(String resourceURI) {
        // ResourceException adds the resource URI to this message, with its password hidden.
        super(new L10n("validation.resource.no-content"), resourceURI);
    }
}
