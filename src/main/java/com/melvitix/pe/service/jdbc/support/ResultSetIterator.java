/*
 * Presents a ResultSet as an Iterator whose elements are rows turned into Object[] by a
 * RowProcessor, which is BasicRowProcessor unless one is supplied. hasNext moves the cursor at
 * most once and records the answer in advanced and hasRow. next uses up that move by clearing
 * advanced.
 */
package com.melvitix.pe.service.jdbc.support;

import com.melvitix.pe.service.jdbc.impl.BasicRowProcessor;
import com.melvitix.pe.service.jdbc.impl.RowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class ResultSetIterator implements Iterator {
    
    private ResultSet resultSet = null;
    private RowProcessor rowProcessor = new BasicRowProcessor();
    private boolean advanced = false;
    private boolean hasRow = false;

	public ResultSetIterator(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

	public ResultSetIterator(ResultSet resultSet, RowProcessor rowProcessor) {
        this.resultSet = resultSet;
        this.rowProcessor = rowProcessor;
    }
    
    public boolean hasNext() {
        if (!advanced) {
            try {
                hasRow = resultSet.next();
            } catch (SQLException e) {
                hasRow = false;
            }
            advanced = true;
        }
        return hasRow;
    }

    public Object next() {
        try {
            hasNext();
            advanced = false;
            return rowProcessor.toArray(resultSet);
        } catch (SQLException e) {
            // A conversion error comes back as a null element.
            return null;
        }
    }

    /**
     * Deletes the row last returned by next, which needs an updatable ResultSet. Once hasNext has
     * moved the cursor, the current row is a different row, so the call is refused.
     */
    public void remove() {
        if (advanced) {
            throw new IllegalStateException("cursor has moved past the row returned by next");
        }
        try {
            resultSet.deleteRow();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
