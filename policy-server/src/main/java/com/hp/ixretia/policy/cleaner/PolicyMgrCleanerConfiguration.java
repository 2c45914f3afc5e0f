/*
 * Defines the cleaner settings for the policy manager and registers exactly one property, the
 * validation-execution time-to-live, as a Long with its default from PolicyMgrCleanerConstants.
 * Each override simply delegates to the base class. getPropertyNames exposes the registered keys.
 */
package com.hp.ixretia.policy.cleaner;

import com.hp.ixretia.lang.Pair;
import com.hp.ixretia.sc.cleaner.AbstractCleanerConfiguration;
import com.hp.ixretia.sc.cleaner.CleanerConfiguration;

import java.util.List;

public class PolicyMgrCleanerConfiguration extends AbstractCleanerConfiguration implements CleanerConfiguration {

    public PolicyMgrCleanerConfiguration() {
        // Registering in the constructor makes the key known before any get or set.
        // PolicyMgrCleanerRunner reads this value as a count of days.
        registerProperty(PolicyMgrCleanerConstants.VALIDATION_EXECUTIONS_TTL, Long.class, PolicyMgrCleanerConstants.VALIDATION_EXECUTIONS_TTL_DEFAULT);
    }

    @Override
    public <T> void setProperty(String key, T value) {
        super.setProperty(key, value);
    }

    @Override
    public <T> T getProperty(String key) {
        return super.getProperty(key);
    }

    public List<String> getPropertyNames() {
        return super.getRegisteredProperties();
    }

    @Override
    public List<Pair<String, Object>> getProperties() {
        return super.getProperties();
    }

    @Override
    public void resetProperties() {
        super.resetProperties();
    }
}
