/*
 * Turns a query's result set into a GridList. executeQuery swaps in a new empty list before the
 * inherited run, which calls readResults to record the column labels and copy every row as
 * strings. Until the first run, getResults returns null.
 */
package com.garlemex.database;

import com.garlemex.util.GridList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Keeps the result of a query as a GridList of its column names and rows.
 */
public class DataSourceBean2 extends DataSourceBean {

    private GridList results;

    public DataSourceBean2(String jndiName) {
        super(jndiName);
    }

    public void executeQuery() {
        results = new GridList();
        super.executeQuery();
    }

    protected void readResults(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        ArrayList columnNames = new ArrayList();
        for (int col = 1; col <= meta.getColumnCount(); col++) {
            // Labels rather than names, so a column aliased with AS is listed under its alias.
            columnNames.add(meta.getColumnLabel(col));
        }
        results.setColumnNames(columnNames);
        while (rs.next()) {
            ArrayList row = new ArrayList(columnNames.size());
            for (int col = 1; col <= columnNames.size(); col++) {
                // getString gives each value as text, and an SQL NULL stays null in the row.
                row.add(rs.getString(col));
            }
            results.addRow(row);
        }
    }

    public GridList getResults() {
        return results;
    }
}
