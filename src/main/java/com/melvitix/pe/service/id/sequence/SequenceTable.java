package com.melvitix.pe.service.id.sequence;

import com.melvitix.pe.service.jdbc.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;

/**
 * Table PE_SEQUENCE: per type the next free value and the date (yyyyMMdd) it belongs to. reserve
 * hands out blocks of values.
 */
public class SequenceTable {

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Creates the table if it is not there.
     */
    public void init() {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            Statement st = conn.createStatement();
            st.executeUpdate("CREATE TABLE IF NOT EXISTS PE_SEQUENCE (SEQ_TYPE VARCHAR(40) PRIMARY KEY, "
                    + "SEQ_DATE VARCHAR(8), NEXT_VALUE BIGINT NOT NULL)");
            st.close();
        } catch (SQLException e) {
            throw new SqlException(e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Reserves step values of the type and returns the first. With a date, a type whose stored
     * date differs starts again at 1 for that date.
     */
    public long reserve(String type, int step, String date) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            PreparedStatement select = conn.prepareStatement(
                    "SELECT NEXT_VALUE, SEQ_DATE FROM PE_SEQUENCE WHERE SEQ_TYPE = ? FOR UPDATE");
            select.setString(1, type);
            ResultSet rs = select.executeQuery();
            boolean found = rs.next();
            long first = 1;
            if (found && (date == null || date.equals(rs.getString(2)))) {
                first = rs.getLong(1);
            }
            select.close();
            PreparedStatement write = conn.prepareStatement(found
                    ? "UPDATE PE_SEQUENCE SET NEXT_VALUE = ?, SEQ_DATE = ? WHERE SEQ_TYPE = ?"
                    : "INSERT INTO PE_SEQUENCE (NEXT_VALUE, SEQ_DATE, SEQ_TYPE) VALUES (?, ?, ?)");
            write.setLong(1, first + step);
            write.setString(2, date);
            write.setString(3, type);
            write.executeUpdate();
            write.close();
            conn.commit();
            return first;
        } catch (SQLException e) {
            DbUtils.rollbackAndCloseQuietly(conn);
            throw new SqlException(e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }
}
