/*
 * Checks a resource against policy assertions and turns the resulting statistics into a compliance
 * result. Validation first records in the context every source type the assertions can check, then
 * processes the source URI into a source collection, failing outright only when no source could be
 * loaded. Assertions are then grouped by validation dialect and source type, and each group is
 * handed to the validator registered for its dialect, with all outcomes and errors reported
 * through the listener. All methods are static and share no state beyond the context and listener
 * passed in.
 */
package com.ixretia.policy.validation;

import com.ixretia.policy.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.assertion.ValidationDefinition;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.util.TechnicalPoliciesUtil;
import org.ixretia.policy.validation.AssertionStatistics;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.AssertionValidator.ValidatedAssertion;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationException;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;

/**
 * Policy Validation Engine. Runs validation of the given
 * involved source according to policy assertions.
 *
 */
public class ValidationEngine {

    private static final Log log = LogFactory.getLog(ValidationEngine.class);

    /**
     * checks whether resource represented by given source fulfills given
     * policy assertions. Validation results are passed to validation listener.
     *
     * @param sourceURI the source uri.
     * @param assertions the assertions.
     * @param context the validation context.
     * @param listener the validation listeners.
     */
    public static void validate(String sourceURI, Iterable<PolicyAssertion> assertions,
        ValidationContext context, ValidationListener listener)
        throws ResourceException, XMLException, ValidationException, CredentialsException {

        // Runs before source processing so that the context handed to SourceProcessingEngine
        // already holds the source types named by the assertions' validation definitions.
        fillValidatedSourceTypes(assertions, context);

        // get source collection
        SourceCollection sourceCollection = SourceProcessingEngine.process(sourceURI, context);
        // Holds the load failures of the collection; its values are ResourceException instances,
        // as the cast below relies on.
        Map exceptionedUris = sourceCollection.getResourceExceptions();

        if (!exceptionedUris.isEmpty()) {
            // With nothing loaded, the first exception in the map's iteration order is thrown and
            // no validator runs; with at least one loaded source, validation goes on and the
            // failures reach only a listener that is a SourceProcessorListener, while other
            // listeners are not told of them.
            if (sourceCollection.getAllSources().length == 0) { // no accessible resources - report error and finish
                ResourceException e = (ResourceException) exceptionedUris.values().iterator().next();
                throw e; 
            } else {
                if (listener instanceof SourceProcessorListener) {
                    SourceProcessorListener listenerSP = (SourceProcessorListener) listener;
                    listenerSP.setResourceExceptions(exceptionedUris);
                }
            }
        }


        // dump types
        if (log.isDebugEnabled()) {
            if (sourceCollection.getAllTypes() != null) {
                log.debug("   source types in collection:");
                Iterator it = sourceCollection.getAllTypes().iterator();
                while (it.hasNext()) {
                    log.debug("      " + it.next());
                }
            }
        }

        // Groups the assertions by dialect, then by source type, then into the list of assertion
        // and definition pairs that are validated together.
        Map<QName, Map<SourceType, List<ValidatedAssertion>>> dialectMap = findValidationDefinitions(
            sourceCollection, assertions);

        // run validators
        runValidators(listener, sourceCollection, dialectMap, context);
        log.debug("-> done");
    }

    /**
     * checks whether resource represented by given source fulfills given
     * policy assertions. Validation results are passed to validation listener.
     *
     * @param sourceURI the source uri.
     * @param tps the technical policies against which source will be validated.
     * @param listener the validation listeners.
     * @param context the validation context.
    */
    public static void validate(String sourceURI, TechnicalPolicy[] tps, ValidationContext context,
        ValidationListener listener)
        throws ResourceException, XMLException, ValidationException, CredentialsException {

        Set<PolicyAssertion> assertions = TechnicalPoliciesUtil.getTechnicalPoliciesAssertions(Arrays.asList(tps));
        validate(sourceURI, assertions, context, listener);

    }

    /**
     * Derives the overall result: any failure at a non-optional severity gives not compliant;
     * otherwise the result is not applicable when nothing passed and nothing failed, and compliant
     * in every other case. For example, 0 passed with 2 failures at the optional severity gives 0
     * failed and 2 warnings, so the result is compliant, since warnings never make a result
     * non-compliant.
     */
    public static Result evaluateResult(AssertionStatistics stats) {
        int passed = stats.getPassedAssertionsCount();
        int failed = 0;
        int warnings = 0;
        int severitiesCount = Configuration.getSeveritiesCount();
        int optionalSeverity = Configuration.getOptionalSeverity();
        // Severities are read as the indexes 0 to getSeveritiesCount() minus 1; failures counted
        // under any other severity value are not seen here.
        for (int i = 0; i < severitiesCount; i++) {
            int f = stats.getFailedAssertionsCount(i);
            if (i == optionalSeverity) {
                warnings += stats.getFailedAssertionsCount(i);
            } else {
                failed += f;
            }
        }
        if (failed > 0) return new Result(Result.RESULT_CODE_NOT_COMPLIANT);
        return (passed == 0 && failed == 0 && warnings == 0)
                ? new Result(Result.RESULT_CODE_NOT_APPLICABLE)
                : new Result(Result.RESULT_CODE_COMPLIANT);
    }

    /**
     * Adds to the context the source type of every validation definition of every assertion,
     * skipping definitions with no type; the context must be non-null whenever any definition has
     * a type, and each assertion must have a definition.
     */
    private static void fillValidatedSourceTypes(Iterable assertions, ValidationContext context) {
        Iterator pait = assertions.iterator();
        while (pait.hasNext()) {
            PolicyAssertion pa = (PolicyAssertion) pait.next();
            Iterator adit = pa.getAssertionDefinition().getValidationDefinitions().iterator();
            while (adit.hasNext()) {
                ValidationDefinition vd = (ValidationDefinition) adit.next();
                SourceType t = vd.getSourceType();
                if (t != null) {
                    context.addValidatedSourceType(t);
                }
            }
        }

        // dump types
        if (log.isDebugEnabled() && context != null && context.getValidatedSourceTypes() != null) {
            log.debug("   source types supported by assertions:");
            for (SourceType sourceType : context.getValidatedSourceTypes()) {
                log.debug("      " + sourceType);
            }
        }
    }

    /**
     * Builds the dialect map by visiting each validation definition of each assertion, so an
     * assertion with several definitions lands in several groups, one pair per definition.
     * Definitions whose source type is absent from the collection are dropped, while those with a
     * null type are kept under a null key and reach the validator with a null source type.
     */
    private static Map<QName, Map<SourceType, List<ValidatedAssertion>>> findValidationDefinitions(
        SourceCollection sourceCollection, Iterable assertions) {
        Map<QName, Map<SourceType, List<ValidatedAssertion>>> dialectMap
            = new HashMap<QName, Map<SourceType, List<ValidatedAssertion>>>();

        // find validation definitions for assertions, categorize them by dialect and source type
        log.debug("   looking for validation definitions to use");
        Set allSourceTypes = sourceCollection.getAllTypes();


        Iterator pait = assertions.iterator();
        while (pait.hasNext()) {
            PolicyAssertion pa = (PolicyAssertion) pait.next();
            Assertion assertionDef = pa.getAssertionDefinition();
            if (log.isDebugEnabled() && assertionDef != null) {
                log.debug("      assertion " + pa.getID() + ": "
                    + DOMHelper.getElementName(assertionDef.getTemplate()));
            }
            assert assertionDef != null;
            Collection<ValidationDefinition> vds = assertionDef
                .getValidationDefinitions();
            Iterator vdit = vds.iterator();
            while (vdit.hasNext()) {
                ValidationDefinition vd = (ValidationDefinition) vdit.next();

                // skip validation definitions for types not present in source collection
                SourceType t = vd.getSourceType();
                log.debug("         validation definition for type " + t);
                if (t != null && !allSourceTypes.contains(t)) {
                    log.debug("         -> N/A");
                    continue;
                }

                // add the validation definition to lists
                QName dialect = vd.getDialect();
                log.debug("         -> dialect " + dialect);
                // Inner maps and lists are created on first use of a dialect, or of a source type
                // within that dialect.
                Map<SourceType, List<ValidatedAssertion>> sourceTypeMap = dialectMap.get(dialect);
                if (sourceTypeMap == null) {
                    sourceTypeMap = new HashMap<SourceType,List<ValidatedAssertion>>();
                    dialectMap.put(dialect, sourceTypeMap);
                }
                List<ValidatedAssertion> assertionList = sourceTypeMap.get(t);
                if (assertionList == null) {
                    assertionList = new ArrayList<ValidatedAssertion>();
                    sourceTypeMap.put(t, assertionList);
                }
                assertionList.add(new ValidatedAssertion(pa, vd));
            }
        }

        log.debug("   -> done");
        return dialectMap;
    }

    /**
     * Dispatches each dialect group to the validator registered for that dialect, making one
     * validate call per source type group so that each call sees only the assertions meant for
     * that type. Map iteration order decides the order of calls, and a failure in one group is
     * reported without stopping the rest.
     */
    private static void runValidators(ValidationListener listener,
                                      SourceCollection sourceCollection,
                                      Map<QName, Map<SourceType, List<ValidatedAssertion>>> dialectMap,
                                      ValidationContext context) {
        // The registry map is keyed by dialect QName and its values are AssertionValidator
        // instances, as the lookup and cast below expect.
        Map validators = ExtensionRegistry.getInstance().getAssertionValidators();
        for (Map.Entry<QName, Map<SourceType, List<ValidatedAssertion>>> dialectEntry : dialectMap.entrySet()) {
            QName dialect = dialectEntry.getKey();
            Map<SourceType, List<ValidatedAssertion>> sourceTypeMap = dialectEntry.getValue();
            log.debug("   looking up validator for dialect " + dialect);
            AssertionValidator validator = (AssertionValidator) validators.get(dialect);
            // Without a validator the dialect's assertions are not run; each one, in every source
            // type group, gets an implementation error carrying the localized not-deployed
            // message, with a null first argument.
            if (validator == null) {
                log.debug("   -> validator not found!");

                // notify user about the missing validator
                L10n message = new org.ixretia.policy.localization.L10n("validation.validator.not-deployed")
                        .arg(dialect);
                for (List<ValidatedAssertion> assertionList : sourceTypeMap.values()) {
                    for (Iterator it = assertionList.iterator(); it.hasNext();) {
                        ValidatedAssertion va = (ValidatedAssertion) it.next();
                        listener.assertionImplementationError(null, va.getPolicyAssertion(), message);
                    }
                }
            } else {
                log.debug("   - found " + validator);
                for (Map.Entry<SourceType, List<ValidatedAssertion>> sourceTypeEntry
                        : sourceTypeMap.entrySet()) {
                    SourceType sourceType = sourceTypeEntry.getKey();
                    List<ValidatedAssertion> assertionList = sourceTypeEntry.getValue();
                    log.debug("   - calling validator for type " + sourceType);
                    // The list is copied into an array sized to fit, which is the form the
                    // validator takes.
                    ValidatedAssertion[] assertionArray =
                            assertionList.toArray(new ValidatedAssertion[assertionList.size()]);
                    try {
                        validator.validate(listener, sourceCollection, sourceType, assertionArray, context);
                    } catch (ThreadDeath e) {
                        throw e;
                    } catch (Throwable e) {
                        for (int i = 0; i < assertionArray.length; i++) {
                            listener.assertionImplementationError(null,
                                    assertionArray[i].getPolicyAssertion(), e);
                        }
                    }
                }
            }
        }
    }
}
