/*
 * Reads stored validation executions and their results through Hibernate and turns them into
 * client model objects: execution data, per-resource results, assertions and resources. Public
 * entry points open a session through a Hibernate template callback and pass it to private
 * helpers. Those helpers load execution, result, resource and stack-trace rows by id and ask the
 * injected reporting DAO for validated-resource rows and assertion lists. Integer codes stored in
 * the database are mapped to model enums by the resolve methods. Every public method runs under
 * the class-level transaction settings, which join an existing read-write transaction or start
 * one.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.client.model.AssertionImpl;
import com.ixretia.policy.client.model.LocationImpl;
import com.ixretia.policy.client.model.ResourceImpl;
import com.ixretia.policy.client.model.ResultImpl;
import com.ixretia.policy.client.model.ValidationDataImpl;
import com.ixretia.policy.db.DatabaseHelper;
import com.ixretia.policy.db.MappingConstants;
import com.ixretia.policy.util.ExceptionHelper;
import com.ixretia.policy.validation.dbreport.DbReportingDao;
import com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ErrorAssertions;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ErrorStackTrace;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ExecutionStackTrace;
import com.ixretia.policy.validation.dbreport.persistence.mapping.Resources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidatedResources;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationExecution;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationResult;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ValidationStackTrace;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.ixretia.policy.client.model.Assertion;
import org.ixretia.policy.client.model.Location;
import org.ixretia.policy.client.model.Resource;
import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ResultCode;
import org.ixretia.policy.client.model.Status;
import org.ixretia.policy.client.model.Type;
import org.ixretia.policy.client.model.ValidationData;

@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class ValidationDaoImpl extends BasicHibernateDao implements ValidationDao {

  /**
   * Logger used for unknown severity indexes and for debug output when a result is fetched.
   */
  private static final Log cat = LogFactory.getLog(ValidationDaoImpl.class);

  private DbReportingDao dbReportingDao;

  @Required
  public void setDbReportingDao(DbReportingDao dbReportingDao) {
    this.dbReportingDao = dbReportingDao;
  }
  
  /**
   * Loads the execution by numeric id with a READ lock and returns null when no row exists.
   * Otherwise it builds the model inside the same session, so the lazy associations of the
   * execution can still be read.
   */
  public ValidationData prepareValidationData(final Long executionId) {
    return getHibernateTemplate().execute(new HibernateCallback<ValidationData>() {
      public ValidationData doInHibernate(Session session) throws HibernateException, SQLException {
        ValidationExecution ve = (ValidationExecution) session.get(ValidationExecution.class, executionId,
            LockMode.READ);
        return ve == null ? null : prepareValidationData(ve, session);
      }
    });
  }

  /**
   * Matches on the natural-id property uuid; an empty match gives null, and if several rows match
   * only the first one is used.
   */
  public ValidationData prepareValidationData(final String executionUuid) {
    return getHibernateTemplate().execute(new HibernateCallback<ValidationData>() {
      public ValidationData doInHibernate(Session session) throws HibernateException, SQLException {
        Criteria crit = session.createCriteria(ValidationExecution.class);
        crit.add(Restrictions.naturalId().set("uuid", executionUuid));
        List executions = crit.list();
        if (executions.isEmpty()) {
          return null;
        } else {
          return prepareValidationData((ValidationExecution) executions.get(0), session);
        }
      }
    });
  }

  /**
   * Source and policy report each become a one-element list or an empty list, never null.
   * Technical policy ids stored in a single column are split by DatabaseHelper and loaded one by
   * one. Status, result code and type come from stored codes and counters. The execution stack
   * trace and its hint are read only when the result code is ERROR.
   */
  private ValidationData prepareValidationData(ValidationExecution ve, Session session) {

    List<Resource> policyReports = new ArrayList<Resource>();
    Resources policyReport = ve.getPolicyReport();
    if (policyReport != null) {
      policyReports.add(createResource(policyReport, Resource.Role.POLICY_REPORT));
    }

    List<Resource> sources = new ArrayList<Resource>();
    Resources source = ve.getSource();
    if (source != null) {
      sources.add(createResource(source, Resource.Role.SOURCE));
    }

    List<Resource> technicalPolicies = new ArrayList<Resource>();
    if (ve.getTpIds() != null) {
      Long[] tpIds = DatabaseHelper.getAsIdList(ve.getTpIds());
      for (Long tpId : tpIds) {
        technicalPolicies.add(getResource(tpId, session, Resource.Role.TECHNICAL_POLICY));
      }
    }

    List<Result> results = getResults(ve, session);

    // Status has to be resolved first because resolveResultCode returns UNKNOWN for running or
    // cancelled executions, whatever the counters hold.
    Status status = resolveStatus(ve.getStatus());
    ResultCode resultCode = resolveResultCode(ve, status);
    Type type = resolveType(ve.getType());

    // Stored times are epoch milliseconds passed to the Date constructor; a null column stays
    // null.
    Date startTime = (ve.getStartTime() != null ? new Date(ve.getStartTime()) : null);
    Date endTime = (ve.getEndTime() != null ? new Date(ve.getEndTime()) : null);
    Date lastModificationTime = (ve.getLastModificationTime() != null ? new Date(ve.getLastModificationTime()) : null);

    ValidationData result;
    if (ResultCode.ERROR.equals(resultCode)) {
        // The hint is the message of the exception parsed from the stored trace, or the whole
        // trace when no message can be obtained.
        String execStackTrace = getExecutionStackTrace(ve.getId(), session);
        String hint = extractHint(execStackTrace);
        
        result = new ValidationDataImpl(ve.getId().toString(), ve.getUuid(), resultCode, status, type,
            startTime, endTime,
            lastModificationTime, sources, policyReports, technicalPolicies, results, hint, execStackTrace);
    } else {
        result = new ValidationDataImpl(ve.getId().toString(), ve.getUuid(), resultCode, status, type,
            startTime, endTime, lastModificationTime, sources, policyReports,
            technicalPolicies, results);
    }

    return result;
  }

  /**
   * Converts each persisted result of the execution in collection order, reusing the caller's
   * session.
   */
  private List<Result> getResults(ValidationExecution ve, Session session) {
    List<Result> results = new ArrayList<Result>();

    
    for (Object ob : ve.getValidationResults()) {
      ValidationResult vr = (ValidationResult) ob;
      results.add(getModelResultImpl(vr, session));      
    }    

    return results;
  }

  /**
   * Public wrapper that runs the conversion in a template-managed session for a result entity
   * supplied by the caller.
   */
  public Result getModelResult(final ValidationResult vr) {
    return getHibernateTemplate().execute(new HibernateCallback<Result>() {
      public Result doInHibernate(Session session) throws HibernateException, SQLException {
        return getModelResultImpl(vr, session);
      }
    });
  }
  
  /**
   * Each resource (source, policy report, technical policies) is first looked up as a validated
   * resource for this result id, which carries revision, role and modification time. When no such
   * row exists it falls back to a plain resource with a fixed role and no revision.
   * technicalPolicies stays null rather than empty when the result has no ids.
   */
  private Result getModelResultImpl(ValidationResult vr, Session session) {
    Resource source = null;
    if (vr.getSource() != null) {
      source = createResourceFromValidatedResources(vr.getSource(),
                vr.getId());
      if (source == null) {
          source = createResource(vr.getSource(),
                 Resource.Role.SOURCE);
      }
    }

    Resource policyReport = null;
    if (vr.getPolicyReport() != null) {
      policyReport = createResourceFromValidatedResources(vr
                .getPolicyReport(), vr.getId());
      if (policyReport == null) {
          policyReport = createResource(vr.getPolicyReport(),
                    Resource.Role.POLICY_REPORT);
      }
    }

    List<Resource> technicalPolicies = null;
    if (vr.getTpIds() != null) {
      technicalPolicies = new ArrayList<Resource>();
      Long[] tpIds = DatabaseHelper.getAsIdList(vr.getTpIds());

      for (Long tpId : tpIds) {
        Resources tpResources = getResources(tpId, session);
        Resource tp = createResourceFromValidatedResources(tpResources, vr.getId());
        if (tp == null) {
          tp = createResource(tpResources, Resource.Role.TECHNICAL_POLICY);
        }
        technicalPolicies.add(tp);
      }
    }

    ValidationResult vrr;
    // Hint, stack trace, result code and assertions belong to the row named by resultId. When that
    // differs from this row's id it is fetched with session.load, which expects the row to exist.
    if (vr.getResultId().equals(vr.getId())) {
      vrr = vr;
    } else {
      vrr = (ValidationResult)session.load(ValidationResult.class, vr.getResultId());
    }

    List<String> hints = null;
    List<String> stackTraces = null;

    // hints and stackTraces each hold at most one entry and stay null when nothing is stored,
    // which decides the constructor used below.
    Clob errorHint = vrr.getErrorHint();
    if (errorHint != null) {
      hints = new ArrayList<String>();
      String hint = DatabaseHelper.getStringFromClob(errorHint);
      hints.add(hint);
    }

    String stackTrace = getValidationsStackTrace(vrr.getId(), session);
    if (stackTrace != null) {
      stackTraces = new ArrayList<String>();
      stackTraces.add(stackTrace);
    }

    List<Assertion> assertions = new ArrayList<Assertion>();
    // Assertions are keyed by the execution of the row named by resultId and by resultId itself.
    // Compliant ones are added first, then non-compliant ones whose locations point into the
    // source resource.
    List<Assertion> okAssertions = getOkAssertions(vrr.getValidationExecution().getId(), vr.getResultId(), session);
    if (okAssertions != null) {
      assertions.addAll(okAssertions);
    }

    List<Assertion> errorAssertions = getErrorAssertions(vrr
        .getValidationExecution().getId(), vr.getResultId(), source, session);
    if (errorAssertions != null) {
      assertions.addAll(errorAssertions);
    }

    ValidationExecution ve = vr.getValidationExecution();

    // The start time is the result's own validation time, while the end and modification times are
    // those of the whole execution.
    Date startTime = vr.getValidationTime() != null ? new Date(vr.getValidationTime()) : null;
    Date endTime = (ve.getEndTime() != null ? new Date(ve.getEndTime()) : null);
    Date lastModificationTime = (ve.getLastModificationTime() != null ? new Date(
        ve.getLastModificationTime()) : null);

    // The shorter constructor is used only when neither a hint nor a stack trace was found.
    if (hints == null && stackTraces == null) {
        return new ResultImpl(vr.getId().toString(),
            vr.getUuid(), resolveResultCode(vrr.getResultCode()), startTime, endTime,
            lastModificationTime, source, technicalPolicies, policyReport,
            assertions);
    } else {
        return new ResultImpl(vr.getId().toString(),
            vr.getUuid(), resolveResultCode(vrr.getResultCode()), startTime, endTime,
            lastModificationTime, source, technicalPolicies, policyReport,
            assertions, hints, stackTraces);
    }
  }

  /**
   * READ-locked lookup of a resource row; session.get gives null when the id has no row.
   */
  private static Resources getResources(Long resourceId, Session session) {
      return (Resources) session.get(Resources.class, resourceId, LockMode.READ);
  }

  /**
   * The resources argument must be non-null. Revision and modification time are left null and the
   * role is fixed by the caller.
   */
  private static Resource createResource(Resources resources, Resource.Role role) {
      return new ResourceImpl(resources.getId().toString(), resources.getResourceUrl(), resources.getResourceUuid(),
          resources.getResourceName(), null, role, null);
  }

  /**
   * Returns null when the reporting DAO has no validated-resource row for this result and resource
   * pair. Callers treat that null as the signal to fall back to createResource.
   */
  private Resource createResourceFromValidatedResources(
      Resources resources, Long validationResultId) {

    ValidatedResources validatedResources = dbReportingDao.getValidatedResources(validationResultId, resources.getId());
    if (validatedResources != null) {
      return new ResourceImpl(resources.getId().toString(), resources
                .getResourceUrl(), resources.getResourceUuid(), resources
                .getResourceName(), validatedResources.getRevision().longValue(),
                resolveRole(validatedResources.getValidationRole()),
                (validatedResources.getLastModificationTime() == null ? null : new Date(validatedResources
                        .getLastModificationTime())));
    }

    return null;
  }

  /**
   * Loads the row and wraps it with the given role; a missing row makes createResource fail on the
   * null argument.
   */
  private static Resource getResource(Long resourceId, Session session, Resource.Role role) {
    Resources resources = (Resources) session.get(Resources.class, resourceId, LockMode.READ);
    return createResource(resources, role);
  }

  /**
   * The execution stack trace is keyed by the execution id; null when no row exists.
   */
  private static String getExecutionStackTrace(Long executionId, Session session) {
    ExecutionStackTrace execStackTrace = (ExecutionStackTrace) session.get(ExecutionStackTrace.class, executionId, LockMode.READ);
    if (execStackTrace != null) {
      return DatabaseHelper.getStringFromClob(execStackTrace.getErrorStacktrace());
    } else {
      return null;
    }
  }

  /**
   * Public wrapper that reads the error stack trace of one assertion, keyed by the assertion id.
   */
  public String getErrorStackTrace(final Long assertionId) {
    return getHibernateTemplate().execute(new HibernateCallback<String>() {
      public String doInHibernate(Session session) throws HibernateException, SQLException {
        return getErrorStackTraceImpl(assertionId, session);
      }
    });
  }

  /**
   * Returns null both when the row is missing and when its clob column is null.
   */
  private static String getErrorStackTraceImpl(Long assertionId, Session session) {
    ErrorStackTrace errStackTrace = (ErrorStackTrace) session.get(ErrorStackTrace.class, assertionId, LockMode.READ);
    if (errStackTrace != null && errStackTrace.getErrorStacktrace() != null) {
      return DatabaseHelper.getStringFromClob(errStackTrace.getErrorStacktrace());
    } else {
      return null;
    }
  }

  /**
   * Keyed by validation result id; null when the row or its clob is missing.
   */
  private static String getValidationsStackTrace(Long validationResultId, Session session) {
    ValidationStackTrace stackTrace = (ValidationStackTrace) session.get(ValidationStackTrace.class,validationResultId, LockMode.READ);
    if ((stackTrace != null) && stackTrace.getErrorStacktrace() != null) {
      return DatabaseHelper.getStringFromClob(stackTrace.getErrorStacktrace());
    } else {
      return null;
    }
  }

  /**
   * Every assertion from this list is reported with code COMPLIANT.
   */
  private List<Assertion> getOkAssertions(Long executionId, Long resultId, Session session) {
    List assertions = dbReportingDao.getOkAssertions(executionId, resultId);
    return convertToModelAssertion(assertions, ResultCode.COMPLIANT, session);
  }

  /**
   * Each error assertion is converted as NOT_COMPLIANT and then given its error details. These are
   * a location (xpointer, line and column in the given source), hint text read from its clob, a
   * stack trace keyed by the assertion id, and a qualified subcode.
   */
  private List<Assertion> getErrorAssertions(Long executionId, Long resultId, Resource source, Session session) {
    List assertions = dbReportingDao.getErrorAssertions(executionId, resultId, false);
    List<Assertion> modelAssertions = new ArrayList<Assertion>();
    for (Object ob : assertions) {
      ErrorAssertions errAss = (ErrorAssertions) ob;

      AssertionImpl modelAss = convertToModelAssertionImpl(errAss, ResultCode.NOT_COMPLIANT, session);
      Location errLocation = new LocationImpl(source, errAss.getErrorXptr(), errAss.getErrorLine(), errAss.getErrorColumn());

      String errHint = null;
      if (errAss.getErrorHint() != null) {
        errHint = DatabaseHelper.getStringFromClob(errAss.getErrorHint());
      }
      // A subcode is built only when its local part is present.
      QName subcode = ((errAss.getSubcodeLocal() == null) ? null : new QName(errAss.getSubcodeNs(), errAss.getSubcodeLocal()));
      String stackTrace = getErrorStackTraceImpl(errAss.getId(), session);

      modelAss.setErrorStuff(errLocation, errHint, stackTrace, subcode);

      modelAssertions.add(modelAss);
    }
    return modelAssertions;
  }

  private static List<Assertion> convertToModelAssertion(List assertionsList, ResultCode resultCode, Session session) {
    List<Assertion> assertions = new ArrayList<Assertion>();
    for (Object obj : assertionsList) {
      AbstractAssertions ass = (AbstractAssertions) obj;
      assertions.add(convertToModelAssertionImpl(ass, resultCode, session));
    }
    return assertions;
  }
  
  /**
   * Public wrapper that converts one assertion entity in a template-managed session.
   */
  public AssertionImpl convertToModelAssertion(final AbstractAssertions ass, final ResultCode resultCode) {
      return getHibernateTemplate().execute(new HibernateCallback<AssertionImpl>() {
          public AssertionImpl doInHibernate(Session session) throws HibernateException, SQLException {
              return convertToModelAssertionImpl(ass, resultCode, session);
          }
      });
  }

  /**
   * Loads both the technical policy and the assertion definition by id, so both rows must exist.
   * The severity label comes from the configured label array.
   */
  private static AssertionImpl convertToModelAssertionImpl(AbstractAssertions ass, ResultCode resultCode, Session session) {    
    Resource tpResource = getResource(ass.getTpId(), session, Resource.Role.TECHNICAL_POLICY);
    Resource assResource = getResource(ass.getAssertionDefId(), session, Resource.Role.ASSERTION);
    String severityName = getSeverityLabel(ass.getSeverity());
    return new AssertionImpl(ass.getId().toString(), resultCode, ass
        .getSeverity(), severityName, ass.getOptionality(), ass
        .getAssertionInstId(), assResource, tpResource);
  }

  /**
   * Severity is used as an index into the configured labels. For example, with three labels,
   * severities 0 to 2 return a label, while 3 logs an error and returns null.
   */
  private static String getSeverityLabel(int severity) {
    String[] labels = Configuration.getSeverityLabels();
    if (labels.length > severity) {
      return labels[severity];
    } else {
      cat.error("Unknown severity name (" + severity + "," + Arrays.toString(labels) + ")");
      return null;
    }
  }

  /**
   * Running or cancelled executions give UNKNOWN. Otherwise the first nonzero counter in the order
   * failed, not compliant, compliant decides. For example, failed 0, not compliant 2 and compliant
   * 5 gives NOT_COMPLIANT, and all three at zero gives NOT_APPLICABLE.
   */
  private static ResultCode resolveResultCode(ValidationExecution ve, Status status) {
    if (status == Status.RUNNING || status == Status.CANCELLED) {
      return ResultCode.UNKNOWN;
    }
    if (ve.getFailedCount() > 0) {
      return ResultCode.ERROR;
    } else if (ve.getNotCompliantCount() > 0) {
      return ResultCode.NOT_COMPLIANT;
    } else if (ve.getCompliantCount() > 0) {
      return ResultCode.COMPLIANT;
    } else {
      return ResultCode.NOT_APPLICABLE;
    }
  }

  /**
   * Maps the stored per-result code constants; any other value becomes UNKNOWN rather than an
   * exception.
   */
  private static ResultCode resolveResultCode(int resultCode) {
    switch (resultCode) {
      case com.ixretia.policy.validation.Result.RESULT_CODE_FATAL_ERROR:
        return ResultCode.ERROR;
      case com.ixretia.policy.validation.Result.RESULT_CODE_NOT_COMPLIANT:
        return ResultCode.NOT_COMPLIANT;
      case com.ixretia.policy.validation.Result.RESULT_CODE_COMPLIANT:
        return ResultCode.COMPLIANT;
      case com.ixretia.policy.validation.Result.RESULT_CODE_NOT_APPLICABLE:
        return ResultCode.NOT_APPLICABLE;
      default:
        return ResultCode.UNKNOWN;
    }
  }

  /**
   * CREATED is reported as RUNNING and FAILED as COMPLETE. Unrecognised values throw
   * IllegalArgumentException, which leaves the public caller.
   */
  private static Status resolveStatus(int status) {
    ValidationStatus valStatus = ValidationStatus.getInstance(status);
    if (valStatus.equals(ValidationStatus.RUNNING) || valStatus.equals(ValidationStatus.CREATED)) {
      return Status.RUNNING;
    } else if (valStatus.equals(ValidationStatus.DONE) || valStatus.equals(ValidationStatus.FAILED)) {
      return Status.COMPLETE;
    } else if (valStatus.equals(ValidationStatus.CANCELED)) {
      return Status.CANCELLED;
    } else {
      throw new IllegalArgumentException("Unknown status " + status);
    }
  }

  /**
   * Only the two stored validation types are mapped; any other value throws
   * IllegalArgumentException.
   */
  private static Type resolveType(int type) {
    ValidationType validationType = ValidationType.getInstance(type);
    switch (validationType) {
      case VALIDATE_RESOURCE_WITH_TPS:
        return Type.ADHOC;
      case VALIDATE_POLICY_REPORT:
        return Type.POLICY_REPORT;
      default:
        throw new IllegalArgumentException("Unknown type " + type);
    }
  }

  /**
   * Unlike status and type, an unknown role code falls back to UNSPECIFIED instead of throwing.
   */
  private static Resource.Role resolveRole(int validationRole) {
    switch (validationRole) {
      case MappingConstants.RESOURCE_ROLE_TP:
        return Resource.Role.TECHNICAL_POLICY;
      case MappingConstants.RESOURCE_ROLE_SOURCE:
        return Resource.Role.SOURCE;
      case MappingConstants.RESOURCE_ROLE_UNSPECIFIED:
        return Resource.Role.UNSPECIFIED;
      case MappingConstants.RESOURCE_ROLE_POLICY_REPORT:
        return Resource.Role.POLICY_REPORT;
      default:
        return Resource.Role.UNSPECIFIED;
    }
  }

  /**
   * Returns the message of the exception rebuilt from the trace. It falls back to the full trace
   * when parsing throws, yields null or yields an exception without a message.
   */
  private static String extractHint(String execStackTrace) {
    if (execStackTrace == null)
        return null;
    try {
        Throwable ex = ExceptionHelper.parseException(execStackTrace);
        if (ex == null || ex.getMessage() == null)
            return execStackTrace;
        else
            return ex.getMessage();
    } catch (Exception e) {
        return execStackTrace;
    }
  }
  
  /**
   * Takes the name from the current security context and substitutes "unknown" when it is null.
   */
  protected String getUserName() {
    String userName = SecurityContext.current().getName();
    return userName == null ? "unknown" : userName;
  }

  /**
   * Public lookup by primary key; returns null when no result row exists.
   */
  public Result getResult(final long resultId) {
    return getHibernateTemplate().execute(new HibernateCallback<Result>() {
      public Result doInHibernate(Session session) throws HibernateException, SQLException {
        return getResultImpl(resultId, session);
      }
    });
  }
  
  private Result getResultImpl(long resultId, Session session) {
    ValidationResult vr = (ValidationResult)session.get(ValidationResult.class, Long.valueOf(resultId), LockMode.READ);
    Result result = (vr == null ? null : getModelResultImpl(vr, session));
    // The debug line is written even when no row was found and the result is null.
    if (cat.isDebugEnabled()) {
      cat.debug("Result successfully obtained (" + resultId + ")");
    }
    return result;
  }
}
