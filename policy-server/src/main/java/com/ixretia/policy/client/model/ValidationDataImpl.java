/*
 * Holds one validation execution as read back: id, outcome code, status, start time, per-source
 * results and an optional hint, each returned unchanged by its getter. The shorter constructor
 * delegates to the longer one with a null hint and stack trace, so getHint returns null for any
 * object built through it. The results list is stored by reference, not copied.
 */
package com.ixretia.policy.client.model;

import java.util.Date;
import java.util.List;

import org.ixretia.policy.client.model.Resource;
import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ResultCode;
import org.ixretia.policy.client.model.Status;
import org.ixretia.policy.client.model.Type;
import org.ixretia.policy.client.model.ValidationData;

/**
 * A validation execution, read from the database.
 */
public class ValidationDataImpl implements ValidationData {

    /**
     * The id is kept as a String, as the constructors receive it.
     */
    private final String id;

    private final ResultCode resultCode;

    private final Status status;

    private final Date startTime;

    private final List<Result> results;

    private final String hint;

    public ValidationDataImpl(String id, String uuid, ResultCode resultCode, Status status, Type type, Date startTime,
                              Date endTime, Date lastModificationTime, List<Resource> sources,
                              List<Resource> policyReports, List<Resource> technicalPolicies, List<Result> results) {
        // Supplies null for hint and executionStackTrace; every other argument is forwarded
        // unchanged.
        this(id, uuid, resultCode, status, type, startTime, endTime, lastModificationTime, sources, policyReports,
            technicalPolicies, results, null, null);
    }

    /**
     * @param hint the hint of a failed execution
     * @param executionStackTrace the stack trace of its exception
     */
    public ValidationDataImpl(String id, String uuid, ResultCode resultCode, Status status, Type type, Date startTime,
                              Date endTime, Date lastModificationTime, List<Resource> sources,
                              List<Resource> policyReports, List<Resource> technicalPolicies, List<Result> results,
                              String hint, String executionStackTrace) {
        this.id = id;
        this.resultCode = resultCode;
        this.status = status;
        this.startTime = startTime;
        // Stored as given, so a null list stays null and a caller's later changes to the list show
        // through getResults.
        this.results = results;
        // Null unless the longer constructor was given a hint.
        this.hint = hint;
    }

    public String getId() {
        return id;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public Status getStatus() {
        return status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public List<Result> getResults() {
        return results;
    }

    public String getHint() {
        return hint;
    }
}
