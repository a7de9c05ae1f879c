package com.melvitix.pe.service.id;

import com.melvitix.pe.service.jdbc.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;

/**
 * Ids from table PE_ID_TABLE, one row per type: each id is the row's NEXT_HI, which is raised by
 * one in the same database transaction (a missing row starts at 0). Subclasses turn the hi into
 * ids by overriding nextHi.
 */
public class TableIdFactory implements IdFactory {

    protected String type = "default";

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object generate() {
        return new Long(nextHi());
    }

    public Object[] generate(int number) {
        Object[] ids = new Object[number];
        for (int i = 0; i < number; i++) {
            ids[i] = generate();
        }
        return ids;
    }

    protected long nextHi() {
        if (dataSource == null) {
            throw new IllegalStateException("you must set dataSource in " + getClass().getName());
        }
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            long hi = 0;
            PreparedStatement select = conn.prepareStatement(
                    "SELECT NEXT_HI FROM PE_ID_TABLE WHERE ID_TYPE = ? FOR UPDATE");
            select.setString(1, type);
            ResultSet rs = select.executeQuery();
            boolean found = rs.next();
            if (found) {
                hi = rs.getLong(1);
            }
            select.close();
            PreparedStatement write = conn.prepareStatement(found
                    ? "UPDATE PE_ID_TABLE SET NEXT_HI = ? WHERE ID_TYPE = ?"
                    : "INSERT INTO PE_ID_TABLE (NEXT_HI, ID_TYPE) VALUES (?, ?)");
            write.setLong(1, hi + 1);
            write.setString(2, type);
            write.executeUpdate();
            write.close();
            conn.commit();
            return hi;
        } catch (SQLException e) {
            DbUtils.rollbackAndCloseQuietly(conn);
            throw new SqlException(e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }
}
