package com.garlemex.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Runs one SQL statement against a javax.sql.DataSource looked up through JNDI by name.
 * Subclasses keep the rows of a query in their own form.
 */
public class DataSourceBean {

    Logger log = Logger.getLogger(this.getClass());

    protected String jndiName;
    protected String query;

    public DataSourceBean(String jndiName) {
        this.jndiName = jndiName;
    }

    public void setQuery(String newValue) {
        query = newValue;
    }

    /** Runs the query; errors are logged and leave the results empty. */
    public void executeQuery() {
        try {
            DataSource dataSource = (DataSource) new InitialContext().lookup(jndiName);
            // Statement closes before the connection, and both close even when the query throws,
            // so the connection always goes back to the data source.
            try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
                // execute returns false for an update or other statement with no result set, and
                // readResults is then not called.
                if (stmt.execute(query)) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        readResults(rs);
                    }
                }
            }
        } catch (NamingException ne) {
            // Failures are only logged, so callers see the same result as for a query with no
            // rows.
            log.debug("Unable to find data source: " + jndiName, ne);
        } catch (SQLException se) {
            log.debug("Error executing query: " + query, se);
        }
    }

    /** Reads the rows of a query; the base bean has no use for them. */
    protected void readResults(ResultSet rs) throws SQLException {
    }
}
