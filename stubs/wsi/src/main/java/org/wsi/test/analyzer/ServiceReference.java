/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.ServiceReference.
 */
package org.wsi.test.analyzer;

import org.wsi.test.analyzer.config.AnalyzerConfig;

/**
 * The service under test, as named by an analyzer configuration. The stand-in keeps nothing.
 */
public class ServiceReference {

    /**
     * @param analyzerConfig the analyzer configuration
     */
    public ServiceReference(AnalyzerConfig analyzerConfig) {
    }
}
