/*
 * Holds the persisted state of one validation run: who started it, its timing, status, outcome
 * counters, the policy report and source it ran against, and its related result, task and stack
 * trace records. Callers record progress through the setters, and nothing here recomputes or
 * checks one field against another. getUuid assigns an identifier the first time it is read.
 * getIdentifierKey picks which of the stored values serves as a lookup key for a given identifier
 * type.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.hp.ixretia.repository.util.PropertiesUtil;
import com.ixretia.policy.validation.ValidationStatus;

import java.util.Set;

public class ValidationExecution extends AbstractBaseEntity
{
	private int type;
	private String tpIds;
	private String userName;
	/**
	 * Boxed Longs so that null can mean "not set yet"; expectedResultCount stays null until a
	 * caller sets it, unlike the primitive counters below.
	 */
	private Long startTime, endTime, lastModificationTime, expectedResultCount;
	/**
	 * The counters start at zero, and the setters overwrite rather than add, so callers must pass
	 * running totals (e.g. setDoneCount(getDoneCount() + 1)).
	 */
	private long doneCount = 0;
	private long failedCount = 0;
	private long notCompliantCount = 0;
	private long compliantCount = 0;
	/**
	 * Status is kept as the int discriminator of ValidationStatus and starts at CREATED's value;
	 * setStatus accepts any int without checking it against ValidationStatus.
	 */
	private int status = ValidationStatus.CREATED.getDiscriminator();
	/**
	 * Boxed and defaulting to FALSE, but setLast can still store null, so readers that unbox it
	 * must allow for that.
	 */
	private Boolean last = Boolean.FALSE;
	private boolean periodic = false;
	private String lifecycleUuid;
	private String uuid;

	private Resources policyReport;
	private Resources source;
	/**
	 * Raw Sets, so the compiler does not check element types; callers must cast what they read
	 * out.
	 */
	private Set validationResults;
	private Set taskResources;
	private ExecutionStackTrace executionStackTrace;

	public Resources getPolicyReport()
	{
		return this.policyReport;
	}

	public void setPolicyReport(Resources policyReport)
	{
		this.policyReport = policyReport;
	}

	public long getDoneCount()
	{
		return this.doneCount;
	}

	public void setDoneCount(long doneCount)
	{
		this.doneCount = doneCount;
	}

	public Long getEndTime()
	{
		return this.endTime;
	}

	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}

	public Long getExpectedResultCount()
	{
		return this.expectedResultCount;
	}

	public void setExpectedResultCount(Long expectedResultCount)
	{
		this.expectedResultCount = expectedResultCount;
	}

	public Long getLastModificationTime()
	{
		return this.lastModificationTime;
	}

	public void setLastModificationTime(Long lastModificationTime)
	{
		this.lastModificationTime = lastModificationTime;
	}

	public Resources getSource()
	{
		return this.source;
	}

	public void setSource(Resources source)
	{
		this.source = source;
	}

	public Long getStartTime()
	{
		return this.startTime;
	}

	public void setStartTime(Long startTime)
	{
		this.startTime = startTime;
	}

	public String getTpIds()
	{
		return this.tpIds;
	}

	public void setTpIds(String tpIds)
	{
		this.tpIds = tpIds;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getUserName()
	{
		return this.userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public Set getValidationResults()
	{
		return this.validationResults;
	}

	public void setValidationResults(Set validationResults)
	{
		this.validationResults = validationResults;
	}

	public Set getTaskResources()
	{
		return this.taskResources;
	}

	public void setTaskResources(Set taskResources)
	{
		this.taskResources = taskResources;
	}

	/**
	 * @return the compliantCount
	 */
	public long getCompliantCount()
	{
		return this.compliantCount;
	}

	/**
	 * @param compliantCount
	 *            the compliantCount to set
	 */
	public void setCompliantCount(long compliantCount)
	{
		this.compliantCount = compliantCount;
	}

	/**
	 * @return the failedCount
	 */
	public long getFailedCount()
	{
		return this.failedCount;
	}

	/**
	 * @param failedCount
	 *            the failedCount to set
	 */
	public void setFailedCount(long failedCount)
	{
		this.failedCount = failedCount;
	}

	/**
	 * @return the notCompliantCount
	 */
	public long getNotCompliantCount()
	{
		return this.notCompliantCount;
	}

	/**
	 * @param notCompliantCount
	 *            the notCompliantCount to set
	 */
	public void setNotCompliantCount(long notCompliantCount)
	{
		this.notCompliantCount = notCompliantCount;
	}

	public Boolean getLast()
	{
		return this.last;
	}

	public void setLast(Boolean last)
	{
		this.last = last;
	}

	/**
	 * @return the status
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * @return the periodic
	 */
	public boolean isPeriodic()
	{
		return this.periodic;
	}

	/**
	 * @param periodic
	 *            the periodic to set
	 */
	public void setPeriodic(boolean periodic)
	{
		this.periodic = periodic;
	}

	/**
	 * @return the lifecycleUuid
	 */
	public String getLifecycleUuid()
	{
		return this.lifecycleUuid;
	}

	/**
	 * @param lifecycleUuid
	 *            the lifecycleUuid to set
	 */
	public void setLifecycleUuid(String lifecycleUuid)
	{
		this.lifecycleUuid = lifecycleUuid;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid()
	{
		// The getter has a side effect: the first read stores a fresh uuid and later reads return
		// that same value; after setUuid(null) the next read generates a new one.
		if (this.uuid == null)
		{
			setUuid(PropertiesUtil.newUuid().toString());
		}
		return this.uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * @return the executionStackTrace
	 */
	public ExecutionStackTrace getExecutionStackTrace()
	{
		return this.executionStackTrace;
	}

	/**
	 * @param executionStackTrace
	 *            the executionStackTrace to set
	 */
	public void setExecutionStackTrace(ExecutionStackTrace executionStackTrace)
	{
		this.executionStackTrace = executionStackTrace;
	}

	/**
	 * Returns a fixed class literal rather than getClass(), so a subclass instance still reports
	 * ValidationExecution.
	 */
	public Class getEntityClass()
	{
		return ValidationExecution.class;
	}

	/**
	 * Tests each supported type in turn. A reference-based key is returned only when that
	 * reference is non-null, so KEY_RESOURCES with no source falls through the remaining checks
	 * and yields null. Any unmatched type also yields null, and a null identifierType throws on
	 * unboxing.
	 */
	public Object getIdentifierKey(Integer identifierType)
	{
		// 7: by policy URI, 3: by source URI, 8: by tpIds
		if (identifierType.intValue() == KEY_POLICY_REPORT_ID
				&& getPolicyReport() != null)
		{
			return getPolicyReport().getResourceUrl();
		}
		else if (identifierType.intValue() == KEY_RESOURCES
				&& getSource() != null)
		{
			return getSource().getResourceUrl();
		}
		else if (identifierType.intValue() == KEY_TP_IDS)
		{
			return getTpIds();
		}
		return null;
	}
}
