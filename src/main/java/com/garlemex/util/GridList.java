package com.garlemex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of query results: named columns and rows of values.
 */
public class GridList implements Serializable {

    private ArrayList columnNames = new ArrayList();
    private ArrayList rows = new ArrayList();

    public void setColumnNames(ArrayList newValue) {
        // Keeps the caller's list itself; later changes to it change the columns.
        columnNames = newValue;
    }

    public ArrayList getColumnNames() {
        return columnNames;
    }

    /** Each row is a List of values, one per column. */
    public ArrayList getRows() {
        return rows;
    }

    /**
     * Rows are not checked against the column count; a short row makes getItem and toString throw
     * IndexOutOfBoundsException.
     */
    public void addRow(List row) {
        rows.add(row);
    }

    public int getNumRows() {
        return rows.size();
    }

    public int getNumCols() {
        return columnNames.size();
    }

    public String getColumnName(int col) {
        return (String) columnNames.get(col);
    }

    public Object getItem(int row, int col) {
        return ((List) rows.get(row)).get(col);
    }

    /** Looks the column up by name, ignoring case; an unknown column gives null. */
    public Object getItem(int row, String columnName) {
        for (int col = 0; col < columnNames.size(); col++) {
            // The first match wins when two names differ only in case; a null columnName matches
            // none.
            if (getColumnName(col).equalsIgnoreCase(columnName)) {
                return getItem(row, col);
            }
        }
        return null;
    }

    /** The column names, then one line per row, with cells joined by the delimiter. */
    public String toString(String delimiter) {
        StringBuffer output = new StringBuffer();
        // String.join needs String names; a null name prints as null, while null cells print
        // empty.
        output.append(String.join(delimiter, columnNames)).append("\n");
        for (int row = 0; row < rows.size(); row++) {
            for (int col = 0; col < columnNames.size(); col++) {
                if (col > 0) output.append(delimiter);
                // With delimiter "," a row holding 1 and null reads 1,.
                output.append(Utils.noNulls(getItem(row, col)));
            }
            output.append("\n");
        }
        return output.toString();
    }

    public String toString() {
        return toString(", ");
    }
}
