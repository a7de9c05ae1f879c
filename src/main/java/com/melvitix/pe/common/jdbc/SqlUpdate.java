package com.melvitix.pe.common.jdbc;

/**
 * 更新， 删除， 插入SQL
 * 
 * @see SqlData
 * 
 */
public class SqlUpdate extends SqlData {

	/**
	 * @param sqlStatement
	 * @param args
	 */
	public SqlUpdate(String sqlStatement, Object[] args) {
		// Adds nothing to SqlData; the type alone marks an update, delete or insert statement.
		super(sqlStatement, args);
	}

}
