/*
 * Contract for obtaining a JDBC connection and handing it back when finished.
 */
package com.melvitix.pe.common.jdbc;

import java.sql.Connection;

public interface DBConnection {
	/**
	 * get a connection.
	 */
	public Connection getConnection() throws JdbcException;

	public void freeConnection(Connection conn);
}
