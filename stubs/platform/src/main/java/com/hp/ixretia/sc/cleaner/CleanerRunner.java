/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.cleaner).
 */
package com.hp.ixretia.sc.cleaner;

/**
 * A job of the platform's cleaner scheduler.
 */
public interface CleanerRunner {

    void run();
}
