/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.cleaner).
 */
package com.hp.ixretia.sc.cleaner;

import java.util.List;

import com.hp.ixretia.lang.Pair;

/**
 * The typed properties of a cleaner job.
 */
public interface CleanerConfiguration {

    <T> void setProperty(String key, T value);

    <T> T getProperty(String key);

    List<String> getPropertyNames();

    List<Pair<String, Object>> getProperties();

    void resetProperties();
}
