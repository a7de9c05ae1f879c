package com.melvitix.pe.service.jdbc.impl;

import com.melvitix.pe.service.jdbc.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set handler that returns the value of the named column in every row.
 */
public class ColumnListHandler implements ResultSetHandler {

    private final String columnName;

    public ColumnListHandler(String columnName) {
        this.columnName = columnName;
    }

    public Object handle(ResultSet rs, int maxRows) throws SQLException {
        return BasicRowProcessor.toList(rs, maxRows, new BasicRowProcessor.Row() {
            public Object get(ResultSet rs) throws SQLException {
                return rs.getObject(columnName);
            }
        });
    }
}
