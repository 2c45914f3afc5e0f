package com.ixretia.policy.validation.validator.wsi;

import com.ixretia.policy.validation.ValidationConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.wsi.util.WSIProperties;

/** Base validator that runs WS-I assertions on each source of the given type. */
public abstract class WSIAssertionValidatorBase implements AssertionValidator {

    public WSIAssertionValidatorBase() {
    }

    public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType, ValidatedAssertion[] assertions, ValidationContext context) {
        Resource[] resources = sources.getSources(sourceType);

        ResourceLocator locator = context.getResourceLocator();
        
        // Created once per validate call and passed to every reportResults call, so its contents
        // carry over across all resources and assertions.
        Set alreadyReported = new HashSet();
        
        for (int ri = 0; ri < resources.length; ri++) {
            Resource source = resources[ri];
            
            String refererURI = (String)source.getMetadata().get("RefererURI");
            //skip wsdl source in message sources.
            if (refererURI != null) {                
                try {
                    //is referer wsdl
                    Resource referer = locator.getResource(refererURI, ResourceRole.VALIDATED_SOURCE);
                    if (referer.getTypes().contains(ValidationConstants.SourceType.WSDL_DEFINITIONS)) {
                        continue;
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
                        
            // The finally block clears the thread-local properties on every exit, including each
            // continue below, so they never outlive this source on this thread.
            try {
                //set properties for wsdl handler
                Properties props = new Properties();
                props.put("com.ixretia.policy.SourceResolver", locator);                      
                if (context.getCredentials() != null) {
                    props.put("com.ixretia.policy.CredentialsList", context.getCredentials());    
                }
                // Installed before prepareSource and kept until the analyzer is done. Anything on
                // this thread during parsing and analysis can then read the locator and any
                // credentials.
                WSIProperties.setThreadLocalProperties(props);

                Object parsedSource;
                try {
                    parsedSource = prepareSource(source, locator);
                } catch (Exception e) {
                    // A parse failure is reported for every assertion, and the rest of this source
                    // is skipped.
                    reportImplementationError(listener, source, assertions, e);
                    continue;
                }
                
                ResultSourceResolver resultSourceResolver = prepareResultSourceResolver(source, parsedSource, locator);

                AssertionAnalyzer analyzer;
                //prepare wsi configs and analyzer - these are same for multiple assertions
                try {
                    List configs = prepareWSIConfigs(source, parsedSource);
                    // An empty config list marks every assertion as not applicable for this
                    // source, and no analyzer is built.
                    if (configs.isEmpty()) {
                        //assertion not applicable
                        for (int i = 0; i < assertions.length; i++) {
                            listener.assertionNotApplicable(source, assertions[i].getPolicyAssertion());
                        }
                        continue;
                    }
                    // One analyzer per source, reused for every assertion below.
                    analyzer = prepareAnalyzer(configs, source, parsedSource);
                } catch (Exception e) {
                    reportImplementationError(listener, source, assertions, e);
                    continue;
                }

                //validate assertions
                for (int ai = 0; ai < assertions.length; ai++) {
                    PolicyAssertion assertion = assertions[ai].getPolicyAssertion();

                    //extract assertion name
                    String assertionId = assertion.getElement().getLocalName();
                    // The element's local name is the WS-I assertion id. Without it, only this
                    // assertion gets an implementation error, and the others still run.
                    if (assertionId == null) {
                        listener.assertionImplementationError(source, assertion, new L10n("validation.validator.assertion.missing-id").arg(assertion.getName()));
                        continue;
                    }

                    //validate assertion with given analyzer
                    List wsiResultList;
                    try {
                        wsiResultList = analyzer.validateAssertion(assertionId);
                        WSIValidationHelper.reportResults(alreadyReported, wsiResultList, analyzer, resultSourceResolver, listener, source, assertion);
                    } catch (Exception e) {
                        // A failure in one assertion is reported for that assertion alone, and the
                        // loop moves on to the next.
                        listener.assertionImplementationError(source, assertion, e);
                        continue;
                    }
                }
            } finally {
                WSIProperties.setThreadLocalProperties(null);
            }
        }
    }

    /**
	 * Reports the error for every assertion on the given source.
	 */
	private void reportImplementationError(ValidationListener listener, Resource source, ValidatedAssertion[] assertions, Throwable t) {
		for (int i = 0; i < assertions.length; i++) {
			listener.assertionImplementationError(source, assertions[i].getPolicyAssertion(), t);
		}
	}

	/**
     * Parse source and do additional stuff.
     * @return parsed source
     * @throws Exception any exception 
     */
    protected abstract Object prepareSource(Resource source, ResourceLocator locator) throws Exception;

    /**
     * Build List of WSIConfig objects.
     * @param source source resource
     * @param parsedSource parsed source
     * @return List of WSIConfig or eventually empty list
     */
    protected abstract List prepareWSIConfigs(Resource source, Object parsedSource) throws Exception;

    /**
     * Build analyzer.
     * @param configs List of WSIConfig
     * @param source source resource
     * @param parsedSource parsed source
     * @return AssertionAnalyzer
     * @throws Exception any exception
     */
    protected abstract AssertionAnalyzer prepareAnalyzer(List configs, Resource source, Object parsedSource) throws Exception;

    /**
     * Prepare WSI source mapper.
     */
    protected abstract ResultSourceResolver prepareResultSourceResolver(Resource source, Object parsedSource, ResourceLocator locator);


}
