/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms).
 */
package com.ixretia.platform.rdbms;

import com.ixretia.platform.rdbms.design.mapping.XmlToRdbModelResolver;

/**
 * Entry to the relational runtime.
 */
public final class RdbFactory {

    /**
     * The runtime of the repository's tables.
     */
    public static class RdbRuntimeRepository {

        private final XmlToRdbModelResolver resolver = new XmlToRdbModelResolver();

        public XmlToRdbModelResolver getXmlToRdbModelResolver() {
            return resolver;
        }
    }

    private static final RdbRuntimeRepository REPOSITORY = new RdbRuntimeRepository();

    private RdbFactory() {
    }

    public static RdbRuntimeRepository getRdbRuntimeRepository() {
        return REPOSITORY;
    }
}
