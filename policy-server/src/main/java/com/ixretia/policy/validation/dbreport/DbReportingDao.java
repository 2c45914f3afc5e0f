/*
 * Declares the persistence operations of the validation reporting database: looking up and saving
 * executions and results, adding resources and assertions, tracking counts and status, cancelling,
 * deleting and paging through stored rows. Executions are addressed by a Long table id, and some
 * lookups also accept a Uuid. The operations that take a DbReportingApiCache let callers pass the
 * same cache object across several calls.
 */
package com.ixretia.policy.validation.dbreport;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.Result;
import com.ixretia.policy.validation.ValidationRequest;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ErrorAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.OkAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.Resources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidatedResources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationExecution;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;
import com.ixretia.policy.validation.listeners.ResourceSet;
import com.ixretia.policy.validation.listeners.ValidatedAssertionItems;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ixretia.policy.validation.ResourceRole;

public interface DbReportingDao {

    Long getExecutionIdFromUuid(String uuid);

    void updateResources(DbReportingApiCache cache, ResourceSet taskResources);

    /**
     * Returns an untyped Object[]; what each slot holds is set by the implementation, so callers
     * must agree with it on the layout.
     */
    Object[] startValidation(DbReportingApiCache cache, ValidationRequest request, Long expectedResultCount);

    void endValidationAsFailed(Long executionIdTable, String errorMessage, Throwable e);

    void updateExpectedResultCount(Long executionIdTable, long expectedResultCount);

    boolean isValidationExecutionSaved(Long executionIdTable);

    boolean isExpectedResultCountSet(Long executionIdTable);

    /**
     * The URI parameters match the values that ValidationRequestImpl exposes through
     * getPolicyReportURI, getSourceURI and getTpURIs.
     */
    boolean isValidationResultSaved(
        DbReportingApiCache cache, Long executionIdTable, String policyReportURI, String sourceURI,
        String[] tpURIs);

    /**
     * These two take a primitive long, so a caller holding a null Long gets a NullPointerException
     * from unboxing before the call is made.
     */
    int cancelValidation(long executionIdTable);

    int getValidationStatus(long executionIdTable);

    /**
     * Both add methods return a Long. The reused form needs only the execution and an existing
     * result id, while the new form takes the full request, result, failure, resource and
     * assertion data.
     */
    Long addReusedValidationResult(Long executionIdTable, Long vrId);

    /**
     * Takes the same Long[] of execution ids as DbReportingApiDeleteHelper.deleteValidationsImpl.
     */
    void deleteValidations(Long[] executionIds);

    Long addNewValidationResult(
        DbReportingApiCache cache, Long executionIdTable, ValidationRequest request,
        Result result, Throwable jobFailed, ResourceLocatorImpl.ResourceAndRole[] resourcesAndRoles,
        Set requestUriAndMetadataAndRoles, ValidatedAssertionItems vaItems, String exceptionStackTrace);

    void updateLastFlagsForResult(Long vrId);

    boolean updateLastFlagsForExecutionIfDone(Long executionIdTable);

    boolean hasResourcesChanged(Long validationResultId, Long validationTime, String lifecycle);

    boolean isResultObsolete(long resultId);

    boolean isExecutionObsolete(long executionIdTable);

    void addToTaskResources(
        DbReportingApiCache cache, Long executionIdTable, String resourceUri,
        ArtifactBase resource, ResourceRole resourceRole);

    ValidationResult getLastValidationResultFor(
        DbReportingApiCache cache, ValidationRequest request, Date minimalDate);

    ResourceLocatorImpl.URIAndDate[] getExternalValidatedResourceTimes(Long validationResultId);

    ValidatedResources getValidatedResources(Long validationResultId, Long resourceId);

    Resources getResource(Long resourceIdTable);

    List<Resources> getResources(Collection<Long> resourceIds);

    Map<Long, String> getResourceUuids(Collection<Long> resourceIds);

    List<OkAssertions> getOkAssertions(Long executionIdTable, Long vrId);

    List<ErrorAssertions> getErrorAssertions(Long executionIdTable, Long vrId, boolean eagerFetch);

    boolean isExecutionCancelled(Long executionIdTable);

    Long getValidationLastModificationTime(Long executionIdTable);

    Long getFirstValidationResultId(Long executionIdTable);

    OkAssertions getOkAssertion(Long okAssertionId);

    ErrorAssertions getErrorAssertion(Long errorAssertionId);

    /**
     * Both listings take an offset and a row limit as int parameters.
     */
    List<Long> getValidationExecutionIds(int firstResult, int maxResults);

    List<ValidationResult> getValidationResults(int firstResult, int maxResults);

    /**
     * Results and executions can each be fetched by Long table id or by Uuid; the overloads differ
     * only in parameter type.
     */
    ValidationResult getValidationResult(Long resultId);

    ValidationResult getValidationResult(Uuid uuid);

    ValidationExecution getValidationExecution(Long executionIdTable);

    ValidationExecution getValidationExecution(Uuid uuid);

    List<ValidationExecution> getValidationExecutions(Collection<Uuid> uuids);
}
