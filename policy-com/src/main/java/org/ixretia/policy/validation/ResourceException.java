package org.ixretia.policy.validation;

import org.hp.ixretia.http.URLHelper;
import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * Exception thrown when retrieving resource failed.
 */
public class ResourceException extends LocalizedException {

    private static final long serialVersionUID = -5351755435875982654L;

    private String resourceURI;

    /**
     * No constructor sets this, so it stays null until setErrorResource is called.
     */
    private Resource errorResource;

    /**
     * Constructor
     * 
     * @param message
     *            exception message
     * @param resourceURI
     *            resource URI
     */
    public ResourceException(L10n message, String resourceURI) {
        // The message shows the URI with its password hidden, while the field keeps the URI
        // exactly as passed for getResourceURI.
        super(message.arg(URLHelper.hidePassword(resourceURI)));
        this.resourceURI = resourceURI;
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
    public ResourceException(L10n message, String resourceURI, Throwable cause) {
        // The same as above, but the cause is chained.
        super(message.arg(URLHelper.hidePassword(resourceURI)), cause);
        this.resourceURI = resourceURI;
    }

    /**
     * Get resource URI
     * 
     * @return resource URI
     */
    public String getResourceURI() {
        return resourceURI;
    }

    /**
     * Get resource caused the exception
     * 
     * @return resource caused the exception
     */
    public Resource getErrorResource() {
        return errorResource;
    }

    /**
     * Set resource caused the exception
     * 
     * @param errorResource
     *            resource caused the exception
     */
    public void setErrorResource(Resource errorResource) {
        this.errorResource = errorResource;
    }
}
