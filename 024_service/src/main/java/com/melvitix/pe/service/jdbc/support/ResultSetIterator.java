package com.melvitix.pe.service.jdbc.support;

import com.melvitix.pe.service.jdbc.impl.BasicRowProcessor;
import com.melvitix.pe.service.jdbc.impl.RowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class ResultSetIterator implements Iterator {
    
    private ResultSet resultSet = null;
    private RowProcessor rowProcessor = new BasicRowProcessor();

	public ResultSetIterator(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

	public ResultSetIterator(ResultSet resultSet, RowProcessor rowProcessor) {
        this.resultSet = resultSet;
        this.rowProcessor = rowProcessor;
    }
    
    /**
     * Any SQLException is treated as the end of the rows.
     */
    public boolean hasNext() {
        try {
            return !resultSet.isLast();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Moves the cursor and then converts the row. A failure returns null instead of throwing.
     */
    public Object next() {
        try {
            resultSet.next();
            return rowProcessor.toArray(resultSet);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Deletes the current row, so the result set must be updatable.
     */
    public void remove() {
        try {
            resultSet.deleteRow();
        } catch (SQLException e) {
            // failures are silently ignored
        }
    }

}
