package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.hp.ixretia.repository.util.PropertiesUtil;
import com.ixretia.policy.db.DatabaseHelper;

import java.sql.Clob;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Persistent record of one validation result; getIdentifierKey exposes its lookup keys by
 * identifier type.
 */
public class ValidationResult extends AbstractBaseEntity
{
	private Long resultId;
	private String tpIds;
	private Integer resultCode;
	private Clob errorHint;
	/**
	 * Starts as FALSE rather than null; only setLast can make it null.
	 */
	private Boolean last = Boolean.FALSE;
	private Long validationTime;
	private String lifecycleUuid;
	private String uuid;

	private ValidationExecution validationExecution;
	private Resources policyReport;
	private Resources source;
	//used to store stack trace
	private ValidationStackTrace validationStackTrace;

	public Resources getPolicyReport()
	{
		return this.policyReport;
	}

	public void setPolicyReport(Resources policyReport)
	{
		this.policyReport = policyReport;
	}

	/**
	 * @return the last
	 */
	public Boolean getLast()
	{
		return this.last;
	}

	/**
	 * @param last
	 *            the last to set
	 */
	public void setLast(Boolean last)
	{
		this.last = last;
	}

	/**
	 * @return the resultCode
	 */
	public Integer getResultCode()
	{
		return this.resultCode;
	}

	/**
	 * @param resultCode
	 *            the resultCode to set
	 */
	public void setResultCode(Integer resultCode)
	{
		this.resultCode = resultCode;
	}

	/**
	 * @return the resultId
	 */
	public Long getResultId()
	{
		return this.resultId;
	}

	/**
	 * @param resultId
	 *            the resultId to set
	 */
	public void setResultId(Long resultId)
	{
		this.resultId = resultId;
	}

	/**
	 * Returns <code>true</code> if this {@link ValidationResult} is a reference to
	 * validation results with the same resultId.
	 *
	 * @return <code>true</code> if this {@link ValidationResult} is a reference to
	 *         validation results with the same resultId, <code>false</code>
	 *         otherwise.
	 */
	public boolean isReference()
	{
		// ObjectUtils.equals treats two nulls as equal, so a new instance with neither id set is
		// not a reference, while one with only one of them set is.
		return !ObjectUtils.equals(resultId, getId());
	}

	/**
	 * @return the source
	 */
	public Resources getSource()
	{
		return this.source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(Resources source)
	{
		this.source = source;
	}

	/**
	 * @return the tpIds
	 */
	public String getTpIds()
	{
		return this.tpIds;
	}

	/**
	 * @param tpIds
	 *            the tpIds to set
	 */
	public void setTpIds(String tpIds)
	{
		this.tpIds = tpIds;
	}

	public List<Long> getTpIdsAsList()
	{
		// Parsed from tpIds on every call, so the list follows the latest setTpIds.
		return DatabaseHelper.getAsIdLongList(tpIds);
	}

	/**
	 * @return the validationExecution
	 */
	public ValidationExecution getValidationExecution()
	{
		return this.validationExecution;
	}

	/**
	 * @param validationExecution
	 *            the validationExecution to set
	 */
	public void setValidationExecution(ValidationExecution validationExecution)
	{
		this.validationExecution = validationExecution;
	}

	/**
	 * @return the errorHint
	 */
	public Clob getErrorHint()
	{
		return this.errorHint;
	}

	/**
	 * @param errorHint
	 *            the errorHint to set
	 */
	public void setErrorHint(Clob errorHint)
	{
		this.errorHint = errorHint;
	}

	/**
	 * @return the validationTime
	 */
	public Long getValidationTime()
	{
		return this.validationTime;
	}

	/**
	 * @param validationTime
	 *            the validationTime to set
	 */
	public void setValidationTime(Long validationTime)
	{
		this.validationTime = validationTime;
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
		// The first read assigns and stores a fresh uuid, so reading has a side effect and later
		// reads return the same value; after setUuid(null) the next read makes a new one.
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
	 * @return the validationStackTrace
	 */
	public ValidationStackTrace getValidationStackTrace()
	{
		return this.validationStackTrace;
	}

	/**
	 * @param validationStackTrace
	 *            the validationStackTrace to set
	 */
	public void setValidationStackTrace(
			ValidationStackTrace validationStackTrace)
	{
		this.validationStackTrace = validationStackTrace;
	}

	public Class getEntityClass()
	{
		return ValidationResult.class;
	}

	/**
	 * identifierType must not be null, since it is unboxed. Unknown types, and keys whose related
	 * object is unset, yield null.
	 */
	public Object getIdentifierKey(Integer identifierType)
	{
		if (identifierType.intValue() == KEY_VALIDATION_RESULT)
		{
			// Going through getUuid, this key is never null.
			return getUuid();
		}
		else if (identifierType.intValue() == KEY_VALIDATION_EXECUTION
				&& getValidationExecution() != null)
		{
			return getValidationExecution().getUuid();

		}
		else if (identifierType.intValue() == PRIMARY_KEY_VALIDATION_EXECUTION)
		{

			// Returns the execution entity itself, not its uuid, and null when none is set.
			return getValidationExecution();
		}
		else if (identifierType.intValue() == PRIMARY_KEY_VALIDATION_RESULT)
		{
			return getId();

		}
		else if (identifierType.intValue() == KEY_RESOURCES
				&& getSource() != null)
		{
			return getSource().getResourceUrl();
		}
		else if (identifierType.intValue() == KEY_POLICY_REPORT_ID
				&& getPolicyReport() != null)
		{
			return getPolicyReport().getResourceUrl();
		}
		else if (identifierType.intValue() == KEY_TP_IDS)
		{
			return getTpIds();
		}
		return null;
	}
}
