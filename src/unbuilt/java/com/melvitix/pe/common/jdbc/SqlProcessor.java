/*
 * Runs SQL through JDBC prepared statements on connections from getConnection: single and batch
 * updates, multi-statement transactions, updates gated on a condition query, and queries that
 * return rows as Object arrays or HashMaps. getPrepStatement binds arguments by their Java type.
 * On the way out, one-character type codes pick the conversion: formOutputTypes fills blank codes
 * from result metadata via sqlType2OutType, and sqlTypeConv reads each column by its code.
 * Transactional methods turn autocommit off, commit or roll back, then restore autocommit and free
 * the connection, while private overloads that take a Connection reuse the caller's and never
 * release it. SQLExceptions are logged and rethrown as JdbcException with the key "jdbc:error".
 */
package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.common.util.Misc;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SqlProcessor implements DBConnection {
	/**
	 * getClass() is the runtime class, so a subclass logs under its own name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Each inner array is one batch entry whose elements bind to parameters 1..n. For example,
	 * args {{"a", 1}, {"b", 2}} adds two entries, binding setString(1) and setInt(2) for each.
	 * Autocommit is left as the connection has it. There is no Blob branch here, so a Blob goes
	 * through setObject.
	 */
	public int[] doBatchUpdates(String sqlStatement, Object[][] args)
			throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();
		// Sizes the result for the no-execute path; on success it is replaced by the array from
		// executeBatch.
		int noOfRows = args.length;
		int[] result = new int[noOfRows];
		
		PreparedStatement st = null;
		int noOfCols = 0;
		try {
			st = dbConn.prepareStatement(sqlStatement);
			st.clearBatch();
			for (int i = 0; i < noOfRows; ++i) {
				noOfCols = args[i].length;
				// JDBC parameter indexes start at 1, so the argument for index j sits at j - 1.
				for (int j = 1; j <= noOfCols; ++j) {
					Object pd = args[i][j - 1];
					// instanceof is false for null, so a null value skips every typed branch and
					// reaches the null check before setObject. There it is sent as a NULL string
					// parameter.
					if (pd instanceof String)
						st.setString(j, (String) pd);
					else if (pd instanceof Double)
						st.setDouble(j, ((Double) pd).doubleValue());
					else if (pd instanceof Integer)
						st.setInt(j, ((Integer) pd).intValue());
					else if (pd instanceof Boolean)
						st.setBoolean(j, ((Boolean) pd).booleanValue());
					else if (pd instanceof java.sql.Date)
						st.setDate(j, (java.sql.Date) pd);
					else if (pd == null)
						st.setString(j, null);
					else
						st.setObject(j, pd);
				}
				// Queues the current row's bindings; the next pass overwrites the parameters for
				// the next entry.
				st.addBatch();
			}
			result = st.executeBatch();
		} catch (SQLException sqle) {
			this.logger.error("SQLException " + sqle);

			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			// Cleanup errors are swallowed here, so they cannot hide the exception raised in the
			// try block.
			freeConnectionInner(dbConn);
		}
		return result;
	}

	/**
	 * Skips a null connection and ignores any failure from freeConnection, so it is harmless
	 * inside finally blocks.
	 */
	private void freeConnectionInner(Connection dbConn) {
		if (dbConn != null) {
			try {
				freeConnection(dbConn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same binding as the array overload, but each list element must be an Object[]; any other
	 * element type fails the cast. The connection is released through DBUtils.closeConnection
	 * instead of freeConnection.
	 */
	public int[] doBatchUpdates(String sqlStatement, List argsList)
			throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();
		int noOfRows = argsList.size();
		int[] result = new int[noOfRows];
		
		PreparedStatement st = null;
		int noOfCols = 0;
		try {
			st = dbConn.prepareStatement(sqlStatement);
			st.clearBatch();
			for (int i = 0; i < noOfRows; ++i) {
				Object[] args = (Object[]) argsList.get(i);
				noOfCols = args.length;
				for (int j = 1; j <= noOfCols; ++j) {
					Object pd = args[j - 1];
					if (pd instanceof String)
						st.setString(j, (String) pd);
					else if (pd instanceof Double)
						st.setDouble(j, ((Double) pd).doubleValue());
					else if (pd instanceof Integer)
						st.setInt(j, ((Integer) pd).intValue());
					else if (pd instanceof Boolean)
						st.setBoolean(j, ((Boolean) pd).booleanValue());
					else if (pd instanceof java.sql.Date)
						st.setDate(j, (java.sql.Date) pd);
					else if (pd == null)
						st.setString(j, null);
					else
						st.setObject(j, pd);
				}
				st.addBatch();
			}
			result = st.executeBatch();
		} catch (SQLException sqle) {
			this.logger.error("SQLException " + sqle);

			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			DBUtils.closeConnection(dbConn);
		}
		return result;
	}

	/**
	 * Runs every update in one transaction and does not stop when a statement affects zero rows.
	 * Any SQLException rolls back all earlier updates too. An empty array commits nothing and
	 * returns an empty array.
	 */
	public int[] doBlindUpdates(SqlUpdate[] sqlUpdts) throws JdbcException {
		Connection dbConn = this.getConnection();
		int[] result = new int[sqlUpdts.length];
		
		PreparedStatement st = null;
		try {
			dbConn.setAutoCommit(false);
			int i = 0;
			// state is 0 while statements remain and 1 once all have run.
			int state = (i >= sqlUpdts.length) ? 1 : 0;
			while (state == 0) {
				// Closes the previous iteration's statement so only one is open on the connection
				// at a time.
				DBUtils.closeStatement(st);
				st = getPrepStatement(dbConn, sqlUpdts[i]);
				int res = st.executeUpdate();
				result[i] = res;

				++i;
				state = (i >= sqlUpdts.length) ? 1 : 0;
			}
			// The loop exits only when state becomes 1, so a run without an exception commits.
			if (state == 1)
				dbConn.commit();
			else
				dbConn.rollback();
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doBlindUpdates(SqlUpdate[]): "
					+ sqle);
			try {
				// A failed rollback is ignored, so the original SQLException is the one wrapped
				// and thrown.
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			// Autocommit is restored before release, so whoever uses the connection next gets it
			// back in its default mode.
			setAutoCommitAndFreeConnection(dbConn);
		}
		return result;
	}

	/**
	 * Each step has its own try, so a failing setAutoCommit still lets freeConnection run.
	 */
	private void setAutoCommitAndFreeConnection(Connection dbConn) {
		if (dbConn != null) {
			try {
				dbConn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				freeConnection(dbConn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Precondition: a non-null connection with autocommit off, else JdbcException. It rolls back
	 * on a failure, leaves the commit to the caller and never frees the connection; the caller
	 * owns it.
	 */
	private int[] doBlindUpdates(SqlUpdate[] sqlUpdts, Connection dbConn)
			throws JdbcException {
		if (dbConn == null) {
			this.logger.error("Connection null in doBlindUpdates(SqlUpdate[], Connection) ");

			throw new JdbcException("jdbc:error");
		}
		try {
			if (dbConn.getAutoCommit()) {
				this.logger.error("AutoCommit was true in doBlindUpdates(SqlUpdate[], Connection) ");

				throw new JdbcException("jdbc:error");
			}
		} catch (SQLException sqle1) {
			this.logger.error("getAutoCommit() in doBlindUpdates(SqlUpdate[], Connection) caused SQLException "
					+ sqle1.toString());

			throw new JdbcException("jdbc:error", sqle1);
		}

		// Same loop as the public overload, without a commit: the updates stay pending in the
		// caller's transaction.
		int[] result = new int[sqlUpdts.length];
		PreparedStatement st = null;
		try {
			int i = 0;
			int state = (i >= sqlUpdts.length) ? 1 : 0;
			while (state == 0) {
				DBUtils.closeStatement(st);
				st = getPrepStatement(dbConn, sqlUpdts[i]);
				int res = st.executeUpdate();
				result[i] = res;

				++i;
				state = (i >= sqlUpdts.length) ? 1 : 0;
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doBlindUpdates(SqlUpdate[], Connection): "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
		}

		return result;
	}

	/**
	 * Runs the condition query, and the updates only run if it returns at least one row. The
	 * private doUpdates commits or rolls back on its own, and this method then commits only if
	 * Misc.allNoneZeros accepts the counts. Example: the condition finds a row and the counts are
	 * [1, 0, 0]. doUpdates stops at the zero and rolls back, and [1, 0, 0] is returned.
	 */
	public int[] doConditionalUpdate(SqlQuery sqlCondition,
			SqlUpdate[] sqlUpdts) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		// Stays all zeros when the condition finds no row.
		int[] result = new int[sqlUpdts.length];
		
		PreparedStatement st = null;

		try {
			
			dbConn.setAutoCommit(false);
			st = getPrepStatement(dbConn, sqlCondition);
			ResultSet rs = null;
			rs = st.executeQuery();
			try {
				boolean state = rs.next();
				if (state) {
					result = doUpdates(sqlUpdts, dbConn);
					if (Misc.allNoneZeros(result))
						dbConn.commit();
					else
						dbConn.rollback();
				} else {
					dbConn.rollback();
				}
			} finally {
				// The result set is closed here, before the outer finally closes the statement
				// that produced it.
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doConditionalUpdate(SqlQuery, SqlUpdate[]) "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			setAutoCommitAndFreeConnection(dbConn);
		}

		return result;
	}

	/**
	 * Returns true only if the condition found a row and every update ran. A zero-row update does
	 * not stop the sequence or block the commit.
	 */
	public boolean doConditionalBlindUpdate(SqlQuery sqlCondition,
			SqlUpdate[] sqlUpdts) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		boolean result = false;

		PreparedStatement st = null;

		try {

			dbConn.setAutoCommit(false);
			st = getPrepStatement(dbConn, sqlCondition);
			ResultSet rs = null;
			rs = st.executeQuery();
			try {
				boolean state = rs.next();
				if (state) {
					// If an update throws, this overload has already rolled back before the
					// exception reaches this method.
					doBlindUpdates(sqlUpdts, dbConn);
					dbConn.commit();
					result = true;
				} else {
					dbConn.rollback();
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doConditionalUpdate(SqlQuery, SqlUpdate[]) "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			setAutoCommitAndFreeConnection(dbConn);
		}

		return result;
	}

	/**
	 * Pairs sqlCondition[i] with sqlUpdts[i], so sqlUpdts needs at least as many groups as there
	 * are conditions. The first condition with no rows stops the loop and rolls back every group
	 * run so far. Example: with three conditions where the second is empty, group 0 runs, group 1
	 * and group 2 never run, everything is rolled back and false is returned. An empty condition
	 * array commits and returns true.
	 */
	public boolean doMultiConditionsBlindUpdates(SqlQuery[] sqlCondition,
			SqlUpdate[][] sqlUpdts) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		boolean result = true;

		PreparedStatement st = null;
		try {

			dbConn.setAutoCommit(false);
			for (int i = 0; i < sqlCondition.length; ++i) {
				st = getPrepStatement(dbConn, sqlCondition[i]);
				try {
					boolean hasResultSet = false;
					ResultSet rs = st.executeQuery();
					try {
						hasResultSet = rs.next();
					} finally {
						DBUtils.closeResultSet(rs);
					}
					if (hasResultSet)
						doBlindUpdates(sqlUpdts[i], dbConn);
					else {
						result = false;
						break;
					}
				} finally {
					// Each condition's statement is closed inside the loop, so the outer finally
					// only has to release the connection.
					DBUtils.closeStatement(st);
				}
			}
			if (result)
				dbConn.commit();
			else
				dbConn.rollback();
		} catch (SQLException sqle) {
			result = false;
			this.logger.error("SQLException in doConditionalUpdate(SqlQuery, SqlUpdate[]) "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			setAutoCommitAndFreeConnection(dbConn);
		}

		return result;
	}

	/**
	 * Returns the update's row count, or 0 when the condition finds no row. It commits after the
	 * update whatever that count is.
	 */
	public int doConditionalUpdate(SqlQuery sqlCondition, SqlUpdate sqlUpdt)
			throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		int result = 0;

		PreparedStatement st = null;
		try {

			dbConn.setAutoCommit(false);
			st = getPrepStatement(dbConn, sqlCondition);
			ResultSet rs = null;
			rs = st.executeQuery();
			try {
				// Three resources close in nested finally blocks in this order: the update
				// statement, the result set, then the condition statement.
				PreparedStatement updSt = null;
				try {
					boolean state = rs.next();
					if (state) {
						updSt = getPrepStatement(dbConn, sqlUpdt);

						result = updSt.executeUpdate();

						dbConn.commit();
					} else {
						dbConn.rollback();
					}
				} finally {
					DBUtils.closeStatement(updSt);
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doConditionalUpdate(SqlQuery, SqlUpdate): "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			setAutoCommitAndFreeConnection(dbConn);
		}
		return result;
	}

	/**
	 * Each row becomes a HashMap from output key to converted value. A query with no rows yields
	 * an empty list.
	 */
	public List doArrayListQuery(SqlQuery sql) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		ArrayList returnTable = null;

		PreparedStatement st = null;
		try {
			st = getPrepStatement(dbConn, sql);
			returnTable = new ArrayList();
			ResultSet rs = null;
			ResultSetMetaData metaData = null;
			int column = 1;

			rs = st.executeQuery();
			try {
				metaData = rs.getMetaData();
				column = metaData.getColumnCount();

				HashMap returnRow = null;
				char[] outTypes = sql.getOutTypes();
				// Supplied output types must give exactly one code per result column.
				if ((outTypes != null) && (outTypes.length != column)) {
					throw new JdbcException("jdbc:error");
				}
				if (outTypes == null) {
					// A new char array is all zeros, so formOutputTypes fills every column's code
					// from the metadata.
					outTypes = new char[column];
				}

				formOutputTypes(outTypes, metaData, column);

				String[] outKeys = sql.getOutKeys();
				if (outKeys == null) {
					outKeys = new String[column];
					for (int i = 0; i < column; ++i) {
						// Keys default to column names. Duplicate names collapse in the row map,
						// and the later column's value wins.
						outKeys[i] = metaData.getColumnName(i + 1);
					}
				}
				if (outTypes.length != column) {
					throw new JdbcException("jdbc:error");
				}
				// A supplied outKeys array is indexed by column position, so it needs at least one
				// entry per column.
				int maxRows = sql.getMaxRows();
				if (maxRows <= 0) {
					// A non-positive limit is replaced by Integer.MAX_VALUE, which in practice
					// means no cap.
					maxRows = 2147483647;
				}

				int rowCount = 0;
				// Example: with maxRows 2 and five matching rows, the list holds the first two.
				while (rs.next() && (rowCount < maxRows)) {
					++rowCount;
					returnRow = new HashMap(column);
					for (int j = 1; j <= column; ++j) {
						Object ob = sqlTypeConv(rs, j, outTypes[j - 1]);
						returnRow.put(outKeys[j - 1], ob);
					}
					returnTable.add(returnRow);
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doArrayListQuery(SqlQuery) "
					+ sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			freeConnectionInner(dbConn);
		}

		return returnTable;
	}

	/**
	 * Converts only the first row into a map keyed as in doArrayListQuery. It returns null when
	 * the query yields no rows.
	 */
	public Map doHashMapQuery(SqlQuery sql) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		
		PreparedStatement st = null;

		HashMap returnRow = null;
		
		try {
			st = getPrepStatement(dbConn, sql);
			ResultSet rs = null;
			ResultSetMetaData metaData = null;
			int column = 1;

			rs = st.executeQuery();
			
			try {
				metaData = rs.getMetaData();
				column = metaData.getColumnCount();
				char[] outTypes = sql.getOutTypes();
				if ((outTypes != null) && (outTypes.length != column)) {
					throw new JdbcException("jdbc:error");
				}
				if (outTypes == null) {
					outTypes = new char[column];
				}

				formOutputTypes(outTypes, metaData, column);

				String[] outKeys = sql.getOutKeys();
				if (outKeys == null) {
					outKeys = new String[column];
					for (int i = 0; i < column; ++i) {
						outKeys[i] = metaData.getColumnName(i + 1);
					}
				}
				if (outTypes.length != column) {
					throw new JdbcException("jdbc:error");
				}
				int maxRows = sql.getMaxRows();
				if (maxRows <= 0) {
					maxRows = 2147483647;
				}

				if (rs.next()) {
					returnRow = new HashMap(column);
					for (int j = 1; j <= column; ++j) {
						Object ob = sqlTypeConv(rs, j, outTypes[j - 1]);
						returnRow.put(outKeys[j - 1], ob);
					}
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doHashMapQuery(SqlQuery): "
					+ sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			freeConnectionInner(dbConn);
		}

		return returnRow;
	}

	/**
	 * Like doArrayListQuery, but each row is an Object[] in column order, with no keys.
	 */
	public List doQuery(SqlQuery sql) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		ArrayList returnTable = null;

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = getPrepStatement(dbConn, sql);
			returnTable = new ArrayList();

			ResultSetMetaData metaData = null;
			int column = 1;

			rs = st.executeQuery();
			try {
				metaData = rs.getMetaData();
				column = metaData.getColumnCount();
				Object[] returnRow = null;
				char[] outTypes = sql.getOutTypes();
				if ((outTypes != null) && (outTypes.length != column)) {
					throw new JdbcException("jdbc:error");
				}
				if (outTypes == null) {
					outTypes = new char[column];
				}

				formOutputTypes(outTypes, metaData, column);

				int maxRows = sql.getMaxRows();
				if (maxRows <= 0) {
					maxRows = 2147483647;
				}

				int rowCount = 0;
				while (rs.next() && (rowCount < maxRows)) {
					++rowCount;
					returnRow = new Object[column];
					for (int j = 1; j <= column; ++j) {
						returnRow[(j - 1)] = sqlTypeConv(rs, j,
								outTypes[(j - 1)]);
					}
					returnTable.add(returnRow);
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doQuery(SqlQuery): " + sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);

			freeConnectionInner(dbConn);
		}

		return returnTable;
	}

	/**
	 * Returns the first row converted as in doQuery, or null when there is none. Later rows are
	 * ignored.
	 */
	public Object[] doSingleRowQuery(SqlQuery sql) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();
		Object[] returnRow = null;

		PreparedStatement st = null;
		try {
			st = getPrepStatement(dbConn, sql);
			ResultSet rs = null;
			ResultSetMetaData metaData = null;
			int column = 1;

			rs = st.executeQuery();
			try {
				metaData = rs.getMetaData();
				column = metaData.getColumnCount();

				char[] outTypes = sql.getOutTypes();
				if ((outTypes != null) && (outTypes.length != column)) {
					throw new JdbcException("jdbc:error");
				}
				if (outTypes == null) {
					outTypes = new char[column];
				}

				formOutputTypes(outTypes, metaData, column);

				if (rs.next()) {
					returnRow = new Object[column];
					for (int j = 1; j <= column; ++j)
						returnRow[(j - 1)] = sqlTypeConv(rs, j,
								outTypes[(j - 1)]);
				}
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doSingleRowQuery(SqlQuery): "
					+ sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			freeConnectionInner(dbConn);
		}

		return returnRow;
	}

	/**
	 * Reads column 1 of the first row only. Supplied output types must have exactly one code. A
	 * null result can mean no row, or a NULL or 'n'-typed value.
	 */
	public Object doSingleValueQuery(SqlQuery sql) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		Object ob = null;

		ResultSetMetaData metaData = null;

		PreparedStatement st = null;
		try {
			st = getPrepStatement(dbConn, sql);

			ResultSet rs = st.executeQuery();
			try {
				metaData = rs.getMetaData();
				char[] outTypes = sql.getOutTypes();
				if ((outTypes != null) && (outTypes.length != 1)) {
					throw new JdbcException("jdbc:error");
				}
				if (outTypes == null) {
					outTypes = new char[1];
				}

				formOutputTypes(outTypes, metaData, 1);

				if (rs.next())
					ob = sqlTypeConv(rs, 1, outTypes[0]);
			} finally {
				DBUtils.closeResultSet(rs);
			}
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doSingleValueQuery(SqlQuery): "
					+ sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			freeConnectionInner(dbConn);
		}

		return ob;
	}

	/**
	 * Single statement with no transaction handling; the connection's current autocommit mode
	 * decides when it is committed.
	 */
	public int doUpdate(SqlUpdate sqlUpdt) throws JdbcException {
		Connection dbConn = null;
		dbConn = this.getConnection();

		int result = 0;

		PreparedStatement st = null;
		try {
			st = getPrepStatement(dbConn, sqlUpdt);
			result = st.executeUpdate();
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doUpdates(SqlUpdate): " + sqle);
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			freeConnectionInner(dbConn);
		}

		return result;
	}

	/**
	 * Stops at the first statement that affects zero rows and rolls back all of them. Example: for
	 * three updates where the second matches nothing, the result is [1, 0, 0], state becomes 2,
	 * and the first update is undone.
	 */
	public int[] doUpdates(SqlUpdate[] sqlUpdts) throws JdbcException {
		Connection dbConn = this.getConnection();

		int[] result = new int[sqlUpdts.length];
		
		PreparedStatement st = null;
		try {
			dbConn.setAutoCommit(false);
			int i = 0;
			int state = (i >= sqlUpdts.length) ? 1 : 0;
			while (state == 0) {
				DBUtils.closeStatement(st);
				st = getPrepStatement(dbConn, sqlUpdts[i]);
				int res = st.executeUpdate();
				result[i] = res;

				// state 2 marks a zero-row stop, which sends control to the rollback branch.
				if (res == 0) {
					state = 2;
					break;
				}

				++i;
				state = (i >= sqlUpdts.length) ? 1 : 0;
			}
			if (state == 1)
				dbConn.commit();
			else
				dbConn.rollback();
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doUpdates(SqlUpdate[]) " + sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
			setAutoCommitAndFreeConnection(dbConn);
		}
		return result;
	}

	/**
	 * Requires a non-null connection with autocommit off, or it throws JdbcException. Unlike the
	 * private doBlindUpdates, it commits or rolls back itself, but it still leaves freeing the
	 * connection to the caller.
	 */
	private int[] doUpdates(SqlUpdate[] sqlUpdts, Connection dbConn)
			throws JdbcException {
		if (dbConn == null) {
			this.logger.error("Connection null in doUpdates(SqlUpdate[], Connection) ");

			throw new JdbcException("jdbc:error");
		}
		try {
			if (dbConn.getAutoCommit()) {
				this.logger.error("AutoCommit was true in doUpdates(SqlUpdate[], Connection) ");

				throw new JdbcException("jdbc:error");
			}
		} catch (SQLException sqle1) {
			this.logger.error("getAutoCommit() in doUpdates(SqlUpdate[], Connection) caused SQLException "
					+ sqle1.toString());

			throw new JdbcException("jdbc:error", sqle1);
		}

		int[] result = new int[sqlUpdts.length];
		PreparedStatement st = null;
		try {
			int i = 0;
			int state = (i >= sqlUpdts.length) ? 1 : 0;
			while (state == 0) {
				DBUtils.closeStatement(st);
				st = getPrepStatement(dbConn, sqlUpdts[i]);
				int res = st.executeUpdate();
				result[i] = res;

				if (res == 0) {
					state = 2;
					break;
				}

				++i;
				state = (i >= sqlUpdts.length) ? 1 : 0;
			}
			if (state == 1)
				dbConn.commit();
			else
				dbConn.rollback();
		} catch (SQLException sqle) {
			this.logger.error("SQLException in doUpdates(SqlUpdate[], Connection) "
					+ sqle);
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
			throw new JdbcException("jdbc:error", sqle);
		} finally {
			DBUtils.closeStatement(st);
		}

		return result;
	}

	/**
	 * Replaces each '_' or zero code with one derived from that column's JDBC type, and leaves
	 * every other code as the caller set it. The array it is given is written in place.
	 */
	private void formOutputTypes(char[] outTypes, ResultSetMetaData metaData,
			int column) throws SQLException {
		for (int i = 0; i < column; ++i)
			if ((outTypes[i] == '_') || (outTypes[i] == 0))
				outTypes[i] = sqlType2OutType(metaData.getColumnType(i + 1));
	}

	/**
	 * Binds args in order to parameters 1..n. Null args leaves the statement with no parameters
	 * set. The caller owns the returned statement and must close it.
	 */
	private PreparedStatement getPrepStatement(Connection c, SqlData sql)
			throws SQLException {
		String sqlStatement = sql.getSqlStatement();
		Object[] args = sql.getArgs();

		PreparedStatement st = c.prepareStatement(sqlStatement);
		// Clears any parameter values before binding starts.
		st.clearParameters();
		if (args != null) {
			for (int i = 1; i <= args.length; ++i) {
				Object pd = args[i - 1];
				if (pd instanceof String)
					st.setString(i, (String) pd);
				else if (pd instanceof Double)
					st.setDouble(i, ((Double) pd).doubleValue());
				else if (pd instanceof Integer)
					st.setInt(i, ((Integer) pd).intValue());
				else if (pd instanceof Boolean)
					st.setBoolean(i, ((Boolean) pd).booleanValue());
				else if (pd instanceof java.sql.Date)
					st.setDate(i, (java.sql.Date) pd);
				else if (pd instanceof Blob)
					st.setBlob(i, (Blob) pd);
				else if (pd == null)
					st.setString(i, null);
				else
					st.setObject(i, pd);
			}
		}
		return st;
	}

	// Maps a java.sql.Types code to the one-character output type used by sqlTypeConv.
	private char sqlType2OutType(int sqlType) {
		// Some codes share a letter: three map to 'i', four to 'r' and two to 's'. Any code not
		// listed yields 'o', which sqlTypeConv has no case for, so that column is read with
		// getObject.
		switch (sqlType) {
		case 92:
			return 't';
		case 93:
			return 'p';
		case 1:
			return 's';
		case 12:
			return 's';
		case -7:
			return 'b';
		case 3:
			return 'r';
		case 4:
			return 'i';
		case -6:
			return 'i';
		case 5:
			return 'i';
		case 8:
			return 'r';
		case 6:
			return 'r';
		case 91:
			return 'd';
		case 2004:
			return 'm';
		case 7:
			return 'r';
		case 0:
			return 'n';
		}
		return 'o';
	}

	/**
	 * 'S' is never produced by sqlType2OutType; it only arrives from a caller's output types.
	 */
	private Object sqlTypeConv(ResultSet rs, int j, char typeChar)
			throws SQLException {
		Object ob = null;
		switch (typeChar) {
		// 'n' yields null without reading the column at all.
		case 'n':
			ob = null;
			break;
		case 'p':
			ob = rs.getTimestamp(j);
			break;
		case 's':
			// Passes the string through Misc.null2EmptyString; the 'S' case also uses the trimming
			// variant of that helper.
			ob = Misc.null2EmptyString(rs.getString(j));
			break;
		case 'S':
			ob = Misc.null2EmptyStringWithTrim(rs.getString(j));
			break;
		case 'b':
			// In JDBC, getBoolean, getInt and getDouble return false, 0 and 0.0 for SQL NULL, so
			// under these codes a NULL value looks the same as those values.
			ob = Boolean.valueOf(rs.getBoolean(j));
			break;
		case 'i':
			// getInt returns a primitive, which autoboxing turns into an Integer for the Object
			// result.
			ob = rs.getInt(j);
			break;
		case 't':
			ob = rs.getTime(j);
			break;
		case 'd':
			ob = rs.getDate(j);
			break;
		case 'r':
			ob = rs.getDouble(j);
			break;
		case 'm':
			ob = rs.getBlob(j);
			break;
		default:
			ob = rs.getObject(j);
		}

		return ob;
	}
}
