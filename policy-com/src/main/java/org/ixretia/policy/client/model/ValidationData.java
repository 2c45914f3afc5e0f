package org.ixretia.policy.client.model;

import java.util.Date;
import java.util.List;

/**
 * State and results of a validation execution.
 */
public interface ValidationData {

    /**
     * This is a String, while ValidationRecord.getId is a long.
     */
    String getId();

    ResultCode getResultCode();

    Status getStatus();

    Date getStartTime();

    List<Result> getResults();

    /**
     * @return the hint of a failed execution, null when there is none
     */
    String getHint();
}
