/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.UDDIValidator.
 */
package org.wsi.test.profile.validator;

import org.wsi.test.analyzer.AnalyzerContext;
import org.wsi.test.profile.ProfileArtifact;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.impl.DefaultReporter;

/**
 * Validator of the discovery artifact. The stand-in reads no UDDI registry: all its assertions are missing input.
 */
public class UDDIValidator extends BaseValidator {

    UDDIValidator() {
        super("discovery");
    }

    /**
     * @param context the analyzer context
     * @param artifact the discovery assertions
     * @param reportArtifact the report part
     * @param uddiReference the UDDI reference
     * @param reporter the reporter
     */
    public void init(AnalyzerContext context, ProfileArtifact artifact, ReportArtifact reportArtifact,
                     Object uddiReference, DefaultReporter reporter) {
        init(artifact, reporter);
    }

    /**
     * @return the WSDL URI found in the registry: none in the stand-in
     */
    public String validate() {
        setAllMissingInput();
        return null;
    }
}
