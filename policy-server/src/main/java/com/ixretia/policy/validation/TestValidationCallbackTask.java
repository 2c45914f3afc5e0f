/*
 * Records a finished validation under a key so that test code can poll for it. validationComplete
 * stores the entry and puts this instance into a static map shared by all instances. isEndTask
 * returns that instance for the key, or null until the callback has run. A later completion with
 * the same key replaces the earlier one, and entries are never removed.
 */
package com.ixretia.policy.validation;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestValidationCallbackTask implements ValidationCallback, Serializable {

    private static final Log logger = LogFactory.getLog(TestValidationCallbackTask.class);

    private ValidationApi.ValidationEntry validationEntry;

    private String keyTask;
    
    /**
     * Static so that a poller can find the callback without holding a reference to it; as a static
     * field it is not part of serialized instances.
     */
    private static Map<String, TestValidationCallbackTask> endTaskMap = new ConcurrentHashMap<String, TestValidationCallbackTask>();

    public TestValidationCallbackTask(String keyTask) {
        this.keyTask = keyTask;
    }
    
    @Override
    public void validationComplete(ValidationApi.ValidationEntry entry) {
        logger.info("Start \"validationComplete(ValidationApi.ValidationEntry entry)\":" + keyTask);
        this.validationEntry = entry;
        synchronized(endTaskMap) {            
            endTaskMap.put(keyTask, this);
        }
        logger.info("End \"validationComplete(ValidationApi.ValidationEntry entry)\":" + keyTask);
    }

    public ValidationApi.ValidationEntry getValidationEntry() {
        return validationEntry;
    }
    
    public static TestValidationCallbackTask isEndTask(String keyTask) {
        synchronized(endTaskMap) {
            return endTaskMap.get(keyTask);
        }
    }

    public String getKeyTask() {
        return keyTask;
    }
}
