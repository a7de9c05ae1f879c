package com.melvitix.pe.service.jdbc.impl;

import com.melvitix.pe.service.jdbc.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set handler that returns every row as a Map keyed by column label.
 */
public class MapListHandler implements ResultSetHandler {

    public Object handle(ResultSet rs, int maxRows) throws SQLException {
        return BasicRowProcessor.toList(rs, maxRows, new BasicRowProcessor.Row() {
            public Object get(ResultSet rs) throws SQLException {
                return BasicRowProcessor.INSTANCE.toMap(rs);
            }
        });
    }
}
