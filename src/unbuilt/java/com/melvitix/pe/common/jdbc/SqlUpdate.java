/*
 * Update variant of SqlData with no state beyond the statement and its args.
 */
package com.melvitix.pe.common.jdbc;

public class SqlUpdate extends SqlData {
	public SqlUpdate(String sqlStatement, Object[] args) {
		super(sqlStatement, args);
	}
}
