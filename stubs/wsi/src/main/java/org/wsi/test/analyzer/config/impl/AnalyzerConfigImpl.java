/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.config.impl.AnalyzerConfigImpl.
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.analyzer.config.AssertionResultsOption;
import org.wsi.test.analyzer.config.WSDLReference;
import org.wsi.test.common.AddStyleSheet;

/**
 * Analyzer configuration. The stand-in writes no report and always shows all results with their
 * details, so it keeps only the WSDL reference.
 */
public class AnalyzerConfigImpl implements AnalyzerConfig {

    private WSDLReference wsdlReference;

    public String getReportLocation() {
        return null;
    }

    public boolean isWSDLReferenceSet() {
        return wsdlReference != null;
    }

    public String getWSDLLocation() {
        return wsdlReference == null ? null : wsdlReference.getWSDLLocation();
    }

    public void setWSDLReference(WSDLReference wsdlReference) {
        this.wsdlReference = wsdlReference;
    }

    public boolean isUDDIReferenceSet() {
        return false;
    }

    public Object getUDDIReference() {
        return null;
    }

    public void setAssertionResultsOption(AssertionResultsOption option) {
    }

    public void setAddStyleSheet(AddStyleSheet addStyleSheet) {
    }

    public void setReplaceReport(boolean replaceReport) {
    }

    public void setVerboseOption(boolean verbose) {
    }

    public void setCorrelationType(String correlationType) {
    }
}
