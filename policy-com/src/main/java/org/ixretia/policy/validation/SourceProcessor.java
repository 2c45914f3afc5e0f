package org.ixretia.policy.validation;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.xml.XMLException;

/**
 * Interface for objects capable of transforming sources based on the reader's requirements.
 */
public interface SourceProcessor {

    /**
     * Process resource
     * 
     * @param resource
     *            resource
     * @param collection
     *            source collection
     * @param context
     *            validation context
     * @throws XMLException
     *             XML exception
     * @throws ResourceException
     *             resource exception
     * @throws CredentialsException
     *             credentials exception
     */
    void process(Resource resource, SourceCollection collection, ValidationContext context) throws ResourceException,
            XMLException, CredentialsException;
}
