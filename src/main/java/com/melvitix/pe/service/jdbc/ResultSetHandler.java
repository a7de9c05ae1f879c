/*
 * Callback that turns a JDBC ResultSet into one result object and is given a row limit while doing
 * so.
 */
package com.melvitix.pe.service.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {
	public static final int NO_MAX_ROWS=-1;
	public Object handle(ResultSet rs, int maxRows) throws SQLException ;
}
