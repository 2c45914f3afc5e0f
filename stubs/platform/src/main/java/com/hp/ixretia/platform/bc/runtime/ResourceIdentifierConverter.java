/*
 * Stand-in for the platform's resource identifiers (com.hp.ixretia.platform.bc.runtime).
 */
package com.hp.ixretia.platform.bc.runtime;

import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * Converts between artifact UUIDs and the context-relative URLs of their REST resources.
 */
public interface ResourceIdentifierConverter {

    /**
     * The authentication that a URL's endpoint asks for.
     */
    enum EndpointSecurity {
        NONE
    }

    /**
     * @return e.g. <code>ixretia/platform/rest/repository/policies/p.xml</code>
     */
    String uuid2ContextRelativeUrl(Uuid uuid, EndpointSecurity security);

    /**
     * @return the UUID, null when the URL names no artifact
     */
    Uuid contextRelativeUrl2uuid(String url);
}
