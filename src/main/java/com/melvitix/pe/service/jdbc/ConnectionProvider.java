/*
 * Supplies JDBC connections and takes them back; a failure in either step surfaces as
 * SqlException.
 */
package com.melvitix.pe.service.jdbc;

import java.sql.Connection;

public interface ConnectionProvider {
	public Connection getConnection() throws SqlException ;
	public void closeConnection(Connection conn) throws SqlException ;
}
