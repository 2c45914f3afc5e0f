/*
 * Holds the result of one source's validation: outcome code, source resource, assertions and
 * hints, each returned unchanged by its getter. The shorter constructor delegates to the longer
 * one with null hints and stack traces. The lists are stored by reference, not copied, so later
 * changes by the caller show through getAssertions and getHints.
 */
package com.ixretia.policy.client.model;

import java.util.Date;
import java.util.List;

import org.ixretia.policy.client.model.Assertion;
import org.ixretia.policy.client.model.Resource;
import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ResultCode;

/**
 * Result of a source, read from the database.
 */
public class ResultImpl implements Result {

    private final ResultCode resultCode;

    private final Resource source;

    private final List<Assertion> assertions;

    private final List<String> hints;

    public ResultImpl(String id, String uuid, ResultCode resultCode, Date startTime, Date endTime,
                      Date lastModificationTime, Resource source, List<Resource> technicalPolicies, Resource policyReport,
                      List<Assertion> assertions) {
        // Passes null for hints and stackTraces, so getHints returns null, not an empty list, for
        // a result built through this constructor.
        this(id, uuid, resultCode, startTime, endTime, lastModificationTime, source, technicalPolicies, policyReport,
            assertions, null, null);
    }

    /**
     * @param hints the hints of a failed validation
     * @param stackTraces the stack traces of its exceptions
     */
    public ResultImpl(String id, String uuid, ResultCode resultCode, Date startTime, Date endTime,
                      Date lastModificationTime, Resource source, List<Resource> technicalPolicies, Resource policyReport,
                      List<Assertion> assertions, List<String> hints, List<String> stackTraces) {
        this.resultCode = resultCode;
        this.source = source;
        this.assertions = assertions;
        // Kept as given; it is null whenever the shorter constructor was used, and callers of
        // getHints must allow for that.
        this.hints = hints;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public Resource getSource() {
        return source;
    }

    public List<Assertion> getAssertions() {
        return assertions;
    }

    public List<String> getHints() {
        return hints;
    }
}
