package com.melvitix.pe.service.jdbc.impl;

import com.melvitix.pe.service.jdbc.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set handler that returns the value of the named column in one row (null when there is none).
 */
public class ColumnHandler implements ResultSetHandler {

    private final String columnName;

    public ColumnHandler(String columnName) {
        this.columnName = columnName;
    }

    public Object handle(ResultSet rs, int maxRows) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        return rs.getObject(columnName);
    }
}
