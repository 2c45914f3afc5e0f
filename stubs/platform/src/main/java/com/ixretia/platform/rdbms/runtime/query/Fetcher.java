/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime.query).
 */
package com.ixretia.platform.rdbms.runtime.query;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ixretia.platform.RepositoryException;

/**
 * Turns the current row of a query result into an object.
 */
public interface Fetcher {

    Object fetchRow(ResultSet rs) throws SQLException, IOException, RepositoryException;
}
