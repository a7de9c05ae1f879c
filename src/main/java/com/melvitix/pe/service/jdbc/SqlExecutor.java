package com.melvitix.pe.service.jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL with positional parameters and hands back rows as arrays, beans, maps or single
 * column values; startRow and endRow limit a query to a range of rows.
 */
public interface SqlExecutor {

	public int update(String sql, Object[] args) throws SqlException;

	public int[] batch(String sql, Object[][] params) throws SqlException;

	public Object query(String sql, Object[] params, ResultSetHandler rsh, int startRow, int endRow) throws SqlException;

	public Object query(String sql, Object[] params, ResultSetHandler rsh) throws SqlException;

	public Object[] queryArray(String sql, Object[] params) throws SqlException;

	public List queryArrayList(String sql, Object[] params, int startRow, int endRow) throws SqlException;

	public List queryArrayList(String sql, Object[] params) throws SqlException;

	public Object queryBean(String sql, Object[] params, Class cls) throws SqlException;

	public List queryBeanList(String sql, Object[] params, Class cls, int startRow, int endRow) throws SqlException;

	public List queryBeanList(String sql, Object[] params, Class cls) throws SqlException;

	public Map queryMap(String sql, Object[] params) throws SqlException;

	public List queryMapList(String sql, Object[] params, int startRow, int endRow) throws SqlException;

	public List queryMapList(String sql, Object[] params) throws SqlException;

	public Object queryObject(String sql, Object[] params, String columnName) throws SqlException;

	public List queryObjectList(String sql, Object[] params, String columnName, int startRow, int endRow) throws SqlException;

	public List queryObjectList(String sql, Object[] params, String columnName) throws SqlException;

	public Connection getConnection() throws SqlException;

	public void closeConnection(Connection conn) throws SqlException;
}
