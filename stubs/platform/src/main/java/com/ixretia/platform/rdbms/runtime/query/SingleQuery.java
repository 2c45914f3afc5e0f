/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime.query): runs a query on the platform's database.
 */
package com.ixretia.platform.rdbms.runtime.query;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.ixretia.platform.RepositoryException;

/**
 * An SQL query and the fetcher of its rows.
 */
public class SingleQuery {

    private final String sql;

    private final Fetcher fetcher;

    /**
     * @param sql the query
     * @param parameters its parameters; the queries of the product have none
     * @param fetcher the fetcher of its rows
     */
    public SingleQuery(String sql, Object parameters, Fetcher fetcher) {
        this.sql = sql;
        this.fetcher = fetcher;
    }

    public String getSql() {
        return sql;
    }

    /**
     * @return one fetched object per row
     */
    public List<Object> execute(DataSource dataSource) throws SQLException, IOException, RepositoryException {
        Connection connection = dataSource.getConnection();
        try {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            List<Object> rows = new ArrayList<Object>();
            while (rs.next()) {
                rows.add(fetcher.fetchRow(rs));
            }
            return rows;
        } finally {
            connection.close();
        }
    }
}
