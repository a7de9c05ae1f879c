package com.melvitix.pe.common.jdbc.connect;

import com.melvitix.pe.common.jdbc.JdbcException;
import com.melvitix.pe.common.jdbc.SqlProcessor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Processor that takes its connections from a pooled data source and returns them to the pool when freed.
 */
public class DBPooled extends SqlProcessor {
    /**
     * Must be set before getConnection is called.
     */
    private DataSource dataSource;

    /**
     * return an connection
     * 
     */
    public void freeConnection(Connection conn) {
        try {
            // Closing is how a pooled connection goes back to the pool. A failure here is only
            // logged.
            conn.close();
        } catch (SQLException se) {
            logger.error("freeConnectin", se);
        }
    }

    /**
     * @see com.melvitix.pe.common.jdbc.SqlProcessor#getConnection()
     */
    public Connection getConnection() throws JdbcException {
        try {
            Connection conn = dataSource.getConnection();
            return conn;

        } catch (SQLException se) {
            // SQLException is wrapped so callers only deal with JdbcException.
            throw new JdbcException("getConnection", se);
        }

    }

    /**
     * @return Returns the dataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @param source
     *            The dataSource to set.
     */
    public void setDataSource(DataSource source) {
        dataSource = source;
    }

}
