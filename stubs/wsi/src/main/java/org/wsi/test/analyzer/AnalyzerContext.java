/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.AnalyzerContext.
 */
package org.wsi.test.analyzer;

/**
 * What one analyzer run is about. The stand-in's validators get their input directly, so it keeps nothing.
 */
public class AnalyzerContext {

    /**
     * @param serviceReference the service under test
     */
    public AnalyzerContext(ServiceReference serviceReference) {
    }
}
