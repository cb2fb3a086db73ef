package com.garlemex.database;

import com.garlemex.util.OrderedTable;
import com.garlemex.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps the result of a query as an OrderedTable of its first column to its second, in row
 * order.
 */
public class TableDataSourceBean extends DataSourceBean {

    /**
     * Created once per bean, so running the query again adds to or overwrites the rows of earlier
     * runs.
     */
    private OrderedTable queryResult = new OrderedTable();

    public TableDataSourceBean(String jndiName) {
        super(jndiName);
    }

    protected void readResults(ResultSet rs) throws SQLException {
        while (rs.next()) {
            // A repeated first column keeps its first position and takes the later value; a null
            // first column throws, as Hashtable refuses null keys.
            queryResult.put(rs.getString(1), Utils.noNulls(rs.getString(2)));
        }
    }

    public OrderedTable getQueryResult() {
        return queryResult;
    }
}
