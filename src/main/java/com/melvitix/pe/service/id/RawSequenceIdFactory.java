/*
 * Fetches one id by running a configured SQL query on a connection from the injected DataSource
 * and returning the first column of the first row as-is, with no formatting. Both setters must be
 * called before generate(), and the batch variant always throws.
 */
package com.melvitix.pe.service.id;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.jdbc.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RawSequenceIdFactory implements IdFactory {
    private static final Log log = LogFactory.getLog(com.melvitix.pe.service.id.RawSequenceIdFactory.class);

    private DataSource dataSource;
    private String sql;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Object[] generate(int count) {
        throw new PeRuntimeException("unsupported_method");
    }

    public Object generate() {
        try {
            Connection conn = this.dataSource.getConnection();
            PreparedStatement stmt = null;
            try {
                // Autocommit is switched on so the query commits as it runs instead of depending
                // on whatever state the connection arrived in.
                conn.setAutoCommit(true);
                stmt = conn.prepareStatement(this.sql);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getObject(1);
                }
                // A query that returns no rows ends here, and the finally block still closes the
                // statement and connection.
                throw new PeRuntimeException("sequence_error");
            } catch (SQLException ex) {
                log.error("could not get sequence!", ex);
                throw ex;
            } finally {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }
        }
        catch (SQLException ex) {
            throw new SqlException(ex);
        }
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
