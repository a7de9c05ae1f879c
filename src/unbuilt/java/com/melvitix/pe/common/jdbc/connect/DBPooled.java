/*
 * Supplies connections from a configured DataSource and releases them by closing them. SQL
 * failures are wrapped in JdbcException when a connection is acquired, but only logged when one is
 * released.
 */
package com.melvitix.pe.common.jdbc.connect;

import com.melvitix.pe.common.jdbc.JdbcException;
import com.melvitix.pe.common.jdbc.SqlProcessor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * <code>DBConnection</code>'s implementation,which pools connections.
 * 
 */
public class DBPooled extends SqlProcessor {

	private DataSource dataSource;

	/**
	 * Constructor for DBPooled.
	 */
	public DBPooled() {
		super();
	}

	/**
	 * @see com.melvitix.pe.common.jdbc.DBConnection#freeConnection(java.sql.Connection)
	 */
	public void freeConnection(Connection conn) {
		try {
			// A failure to close is logged and swallowed, so callers get no signal that the
			// release failed.
			conn.close();
		} catch (SQLException e) {
			logger.error("freeConnectin", e);
		}
	}

	/**
	 * @see com.melvitix.pe.common.jdbc.DBConnection#getConnection()
	 */
	public Connection getConnection() throws JdbcException {
		try {
			// setDataSource must have been called first; with no data source set, this call
			// dereferences null.
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new JdbcException("getConnection", e);
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * set data source.
	 * 
	 * @spring.property
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
