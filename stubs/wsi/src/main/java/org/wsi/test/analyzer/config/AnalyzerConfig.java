/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.analyzer.config.AnalyzerConfig.
 */
package org.wsi.test.analyzer.config;

import org.wsi.test.common.AddStyleSheet;

/**
 * Configuration of one analyzer run.
 */
public interface AnalyzerConfig {

    /**
     * @return the location of the report to write, or null
     */
    String getReportLocation();

    boolean isWSDLReferenceSet();

    /**
     * @return the location of the referenced WSDL document, or null
     */
    String getWSDLLocation();

    void setWSDLReference(WSDLReference wsdlReference);

    boolean isUDDIReferenceSet();

    /**
     * @return the UDDI reference; the stand-in has none
     */
    Object getUDDIReference();

    void setAssertionResultsOption(AssertionResultsOption option);

    void setAddStyleSheet(AddStyleSheet addStyleSheet);

    void setReplaceReport(boolean replaceReport);

    void setVerboseOption(boolean verbose);

    /**
     * @param correlationType how messages are matched to the description (e.g. "endpoint")
     */
    void setCorrelationType(String correlationType);
}
