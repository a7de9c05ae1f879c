/*
 * Builds string ids from a database sequence. generate() checks that a DataSource and SQL query
 * were set, then nextValue() runs the query for a long. formatId() then prepends an optional
 * prefix and the current date, followed by the value zero-padded to a fixed digit count. The limit
 * field is 10 to the power of length and must stay in step with it, which setLength does. The
 * batch variant always throws.
 */
package com.melvitix.pe.service.id;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.jdbc.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SequenceIdFactory implements IdFactory {
    private static final Log log = LogFactory.getLog(com.melvitix.pe.service.id.SequenceIdFactory.class);

    private DataSource dataSource;

    private String prefix;

    private String sql;

    private int length = 8;

    private boolean datePrefix;

    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Computed from the default length of 8, so it is 100000000 until setLength replaces both.
     */
    private long limit = (long) Math.pow(10, this.length);

    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setDatePrefix(boolean datePrefix) {
        this.datePrefix = datePrefix;
    }

    public void setDateFormat(String format) {
        this.dateFormat = new SimpleDateFormat(format);
    }

    public void setLength(int length) {
        this.length = length;
        this.limit = (long) Math.pow(10, this.length);
    }

    protected String formatId(long id) {
        StringBuffer buf = new StringBuffer();
        if (this.prefix != null) buf.append(this.prefix);
        // The shared formatter is cloned for each call because SimpleDateFormat keeps mutable
        // state and is not thread-safe.
        if (this.datePrefix) buf.append(((DateFormat) this.dateFormat.clone()).format(new Date()));
        // Adding limit gives a leading 1 followed by exactly length digits, so taking the last
        // length characters zero-pads. With length 8, id 42 gives 100000042 and yields 00000042.
        // An id of limit or more keeps only its low digits, so 123456789 becomes 23456789.
        String nas = new Long(this.limit + id).toString();
        buf.append(nas.substring(nas.length() - this.length));

        return buf.toString();
    }

    public Object[] generate(int count) {
        throw new PeRuntimeException("unsupported_method");
    }

    public Object generate() {
        if (this.dataSource == null) {
            throw new RuntimeException("you must set dataSource in SequenceIdFactory.");
        }

        if (this.sql == null) {
            throw new RuntimeException("you must setSql(String) in SequenceIdFactory.");
        }
        return formatId(nextValue());
    }

    private long nextValue() {
        try {
            Connection conn = this.dataSource.getConnection();
            PreparedStatement stmt = null;
            try {
                conn.setAutoCommit(true);

                stmt = conn.prepareStatement(this.sql);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
                throw new PeRuntimeException("sequence_error");
            } catch (SQLException ex) {
                log.error("could not get sequence!", ex);
                throw ex;
            } finally {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }
        } catch (SQLException ex) {
            throw new SqlException(ex);
        }
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
