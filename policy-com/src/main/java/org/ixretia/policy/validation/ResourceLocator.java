package org.ixretia.policy.validation;

import org.hp.ixretia.http.CredentialsException;

/**
 * Interface representing resource locator
 */
public interface ResourceLocator {

    /**
     * Locate and return sources at given URL. If multiple source types are internally available for the given URL, they
     * should be all returned in one resource instance.
     * 
     * @param uri
     *            source URI
     * @param role
     *            resource role
     * @return resource
     * @throws ResourceException
     *             resource exception
     * @throws CredentialsException
     *             credentials exception
     */
    Resource getResource(String uri, ResourceRole role) throws ResourceException, CredentialsException;

}
