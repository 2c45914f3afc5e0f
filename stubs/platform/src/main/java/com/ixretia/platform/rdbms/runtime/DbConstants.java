/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime).
 */
package com.ixretia.platform.rdbms.runtime;

/**
 * Constants of the relational runtime; the product uses none.
 */
public interface DbConstants {
}
