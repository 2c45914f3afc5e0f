/*
 * Validates WS-I message assertions. Each source becomes a MessageLog, from which one analyzer
 * config and one analyzer are built, and the analyzer then runs the assertions. The base class
 * calls the methods here in order: prepareSource, prepareResultSourceResolver, prepareWSIConfigs,
 * then prepareAnalyzer. Results are traced back to the request or response resource through the
 * type of their message entry.
 */
package com.ixretia.policy.validation.validator.wsi;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceLocator;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.analyzer.config.AssertionResultType;
import org.wsi.test.analyzer.config.AssertionResultsOption;
import org.wsi.test.analyzer.config.WSDLReference;
import org.wsi.test.analyzer.config.impl.AnalyzerConfigImpl;
import org.wsi.test.analyzer.config.impl.AssertionResultsOptionImpl;
import org.wsi.test.common.AddStyleSheet;
import org.wsi.test.common.impl.AddStyleSheetImpl;
import org.wsi.test.log.MessageEntry;
import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.Entry;

public class WSIMessageAssertionValidator extends WSIAssertionValidatorBase {

    public WSIMessageAssertionValidator() {
    }
    
    public QName getDialect() {
        return WSIValidationHelper.WSI_MESSAGE_DIALECT;
    }   
    
    /**
     * Parse source and do additional stuff.
     * @return parsed source
     * @throws Exception any exception 
     */
    protected Object prepareSource(Resource source, ResourceLocator locator) throws Exception {
        // Any exception from building the log makes the base class report an implementation error
        // for every assertion on this source.
        return new MessageLog(source, locator);
    }
    
    protected List prepareWSIConfigs(Resource source, Object parsedSource) {
        MessageLog log = (MessageLog) parsedSource;
        
        // The list always holds exactly one config, so the base class's not-applicable branch is
        // never taken for this validator.
        List configs = new ArrayList();
        AnalyzerConfig analyzerconfig = new AnalyzerConfigImpl();
        AssertionResultsOption aro = new AssertionResultsOptionImpl();
        // Every result type is reported, and of the optional output only failure detail is
        // included.
        aro.setAssertionResultType(AssertionResultType.ALL);
        aro.setShowAssertionDescription(false);
        aro.setShowFailureDetail(true);
        aro.setShowFailureMessage(false);
        aro.setShowMessageEntry(false);
        AddStyleSheet addstylesheet = new AddStyleSheetImpl();
        analyzerconfig.setAssertionResultsOption(aro);
        analyzerconfig.setAddStyleSheet(addstylesheet);
        analyzerconfig.setReplaceReport(true);
        analyzerconfig.setVerboseOption(false);
        WSDLReference wsdlReference = log.getWSDLReference();
        // Endpoint correlation is set only when MessageLog matched the message to a WSDL binding
        // or port. Otherwise the config carries no WSDL reference.
        if (wsdlReference != null) {
            analyzerconfig.setCorrelationType("endpoint");
            analyzerconfig.setWSDLReference(wsdlReference);
        }

        configs.add(analyzerconfig);

        return configs;
    }
    
    /**
     * Build the analyzer from the given list of WSI configs.
     */
    protected AssertionAnalyzer prepareAnalyzer(List configs, Resource source, Object parsedSource) throws Exception {
        return new AssertionAnalyzer(configs, (MessageLog) parsedSource);
    }

    /**
     * Create an element that answers information about location of source documents.
     */
    protected ResultSourceResolver prepareResultSourceResolver(Resource source, Object parsedSource, ResourceLocator locator) {
        final MessageLog messageLog = (MessageLog) parsedSource;
        
        return new ResultSourceResolver() {
			// The entry type strings "request" and "response" are the ones MessageLog gives its
			// entries. The returned resource is null when that message was absent from the log.
			// Results without a message entry map to the validated source itself.
			public ResultSourceResolver.Location getSourceLocation(AssertionResult assertionResult){
                Entry entry = assertionResult.getEntry();
                if (entry != null) {
                    Object edo = entry.getEntryDetail();
                    if ((edo != null) && edo instanceof MessageEntry) {
                        MessageEntry entryDetail = (MessageEntry) edo;
                        if (entryDetail.getType().equals("request")) {
                            return new ResultSourceResolver.Location(messageLog.getRequestSourceDocument());
                        } else if (entryDetail.getType().equals("response")) {
                            return new ResultSourceResolver.Location(messageLog.getResponseSourceDocument());
                        }
                    }
                }
                //default to source
                return new ResultSourceResolver.Location(source);
            }
        };
    }
   
}
