package com.melvitix.pe.service.jdbc.impl;

import com.melvitix.pe.service.jdbc.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set handler that returns one row as an Object[] (null when there is none).
 */
public class ArrayHandler implements ResultSetHandler {

    public Object handle(ResultSet rs, int maxRows) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        return BasicRowProcessor.INSTANCE.toArray(rs);
    }
}
