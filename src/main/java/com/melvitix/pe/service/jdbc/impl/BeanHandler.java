package com.melvitix.pe.service.jdbc.impl;

import com.melvitix.pe.service.jdbc.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set handler that returns one row as a bean of the given class (null when there is none).
 */
public class BeanHandler implements ResultSetHandler {

    private final Class type;

    public BeanHandler(Class type) {
        this.type = type;
    }

    public Object handle(ResultSet rs, int maxRows) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        return BasicRowProcessor.INSTANCE.toBean(rs, type);
    }
}
