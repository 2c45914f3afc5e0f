/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

import com.hp.ixretia.security.auth.SecurityContext;
import com.hp.ixretia.spring.BeanFactoryHelper;

import stubs.platform.PlatformRepository;

/**
 * Entry to the repository's documents.
 */
public final class Repository {

    private Repository() {
    }

    public static Session createSession(SecurityContext securityContext) {
        return new Session((PlatformRepository) BeanFactoryHelper.getBean(PlatformRepository.class));
    }
}
