/*
 * Stores the error stack trace of one validation result as a Clob, keyed by that result's id.
 * Equality and hash codes are built from both the id and the Clob. The primary-key string and the
 * identifier key both come from the id alone.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

import java.sql.Clob;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ValidationStackTrace implements Entity
{
	private long validationResultId;

	private Clob errorStacktrace;

	public ValidationStackTrace()
	{
	}

	public ValidationStackTrace(long validationResultId)
	{
		this.validationResultId = validationResultId;
	}

	/**
	 * @return the errorStacktrace
	 */
	public Clob getErrorStacktrace()
	{
		return this.errorStacktrace;
	}

	/**
	 * @param errorStacktrace
	 *            the errorStacktrace to set
	 */
	public void setErrorStacktrace(Clob errorStacktrace)
	{
		this.errorStacktrace = errorStacktrace;
	}

	/**
	 * @return the validationResultId
	 */
	public long getValidationResultId()
	{
		return this.validationResultId;
	}

	/**
	 * @param validationResultId
	 *            the validationResultId to set
	 */
	public void setValidationResultId(long validationResultId)
	{
		this.validationResultId = validationResultId;
	}

	public boolean equals(Object object)
	{
		if (!(object instanceof ValidationStackTrace))
		{
			return false;
		}
		ValidationStackTrace rhs = (ValidationStackTrace) object;
		// The Clob is compared with its own equals method, so two records with the same id are
		// equal only if their Clob objects compare equal.
		return new EqualsBuilder()
			.append(this.validationResultId, rhs.validationResultId)
			.append(this.errorStacktrace, rhs.errorStacktrace).isEquals();
	}

	public int hashCode()
	{
		// HashCodeBuilder requires both seeds to be odd numbers; the appended fields match those
		// in equals, which keeps the two methods consistent.
		return new HashCodeBuilder(166562145, 643562875)
				.append(this.validationResultId).append(
				this.errorStacktrace).toHashCode();
	}

	public String getPrimaryKeyAsString()
	{
		return Long.toString(this.validationResultId);
	}

	public Class getEntityClass()
	{
		return ValidationStackTrace.class;
	}

	public Object getIdentifierKey(Integer identifierType)
	{
		// identifierType is ignored: every type returns the result id, boxed as a Long.
		return getValidationResultId();
	}
}
