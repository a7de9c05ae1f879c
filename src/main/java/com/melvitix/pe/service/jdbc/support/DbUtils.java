package com.melvitix.pe.service.jdbc.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Null-safe closing of JDBC resources for QueryRunner; the work is done by commons-dbutils.
 */
public class DbUtils {

    private DbUtils() {
    }

    public static void close(Connection conn) throws SQLException {
        org.apache.commons.dbutils.DbUtils.close(conn);
    }

    public static void close(Statement stmt) throws SQLException {
        org.apache.commons.dbutils.DbUtils.close(stmt);
    }

    public static void close(ResultSet rs) throws SQLException {
        org.apache.commons.dbutils.DbUtils.close(rs);
    }
}
