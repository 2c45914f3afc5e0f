/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.MessageValidator.
 */
package org.wsi.test.profile.validator;

import java.util.Collections;

import org.wsi.test.analyzer.AnalyzerContext;
import org.wsi.test.profile.ProfileArtifact;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.wsdl.WSDLDocument;

/**
 * Validator of the message artifact (HTTP). The stand-in checks no HTTP requirement: all its assertions
 * are missing input.
 */
public class MessageValidator extends BaseValidator {

    MessageValidator() {
        super("message");
    }

    /**
     * @param context the analyzer context
     * @param artifact the message assertions
     * @param reportArtifact the report part
     * @param wsdlDocument the description of the messages, or null
     * @param reporter the reporter
     */
    public void init(AnalyzerContext context, ProfileArtifact artifact, ReportArtifact reportArtifact,
                     WSDLDocument wsdlDocument, DefaultReporter reporter) {
        init(artifact, reporter);
    }

    /**
     * @param entryContext the message
     */
    public void validate(EntryContext entryContext) {
        // The WS-I analyzer checks the logged HTTP messages. This stub checks none.
        setMissingInput(entryContext.getEntry(), Collections.<String>emptySet());
        addEntry(entryContext.getEntry());
    }
}
