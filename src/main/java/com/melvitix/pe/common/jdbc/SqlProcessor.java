package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.common.util.Misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:Jdbc </p>
 * <p>Description: 对JdbcProcessor的实现</p>
 */
public abstract class SqlProcessor implements DBConnection {

	/**
	 * Built from getClass(), so log entries carry the name of the concrete subclass.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * 批量更新SQL(同一SQL语句，不同参数，一次全部执行)
	 */
	public int[] doBatchUpdates(String sqlStmt, Object[][] args)
			throws JdbcException {
        Object value = null;
        Object arg = null;
        // The connection is obtained before the try, so if getConnection throws there is nothing
        // to release.
        Connection conn = getConnection();
		int i, j, count = args.length;
		int[] status = new int[count];
		PreparedStatement pstmt = null;
		int nArgs = 0;
		try {
			pstmt = conn.prepareStatement(sqlStmt);
			pstmt.clearBatch();
			for (i = 0; i < count; i++) {
				nArgs = args[i].length;
				for (j = 1; j <= nArgs; j++) {
					arg = args[i][j - 1];
					// Parameters are bound 1-based from args[i][0]. null is tested after the
					// instanceof checks, which are all false for null, and is bound as a null
					// string.
					if (arg instanceof String)
						pstmt.setString(j, (String) arg);
					else if (arg instanceof Double)
						pstmt.setDouble(j, ((Double) (arg)).doubleValue());
					else if (arg instanceof Integer)
						pstmt.setInt(j, ((Integer) arg).intValue());
					else if (arg instanceof Boolean)
						pstmt.setBoolean(j, ((Boolean) arg).booleanValue());
					else if (arg instanceof java.sql.Date)
						pstmt.setDate(j, (java.sql.Date) (arg));
					else if (arg == null)
						pstmt.setString(j, null);
					else
						pstmt.setObject(j, arg);
				}
				pstmt.addBatch();
			}
			// Returns one update count per row of args, in the same order. An empty args array
			// yields an empty batch.
			return pstmt.executeBatch();
		} catch (SQLException sqlex) {
			logger.error("SQLException " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
                try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		
	}

	/**
	 * 批量更新SQL(同一SQL语句，不同参数，一次全部执行)
	 */
	public int[] doBatchUpdates(String sqlStmt, ArrayList al)
			throws JdbcException {
        Object value = null;
        Object arg = null;
        Connection conn = getConnection();
		int i, j, count = al.size();
		int[] status = new int[count];
		PreparedStatement pstmt = null;
		int nArgs = 0;
		try {
			pstmt = conn.prepareStatement(sqlStmt);
			pstmt.clearBatch();
			for (i = 0; i < count; i++) {
				// Every element must be an Object[]. Anything else fails the cast with a
				// ClassCastException, which this method does not catch.
				Object[] args = (Object[]) al.get(i);
				nArgs = args.length;
				for (j = 1; j <= nArgs; j++) {
					arg = args[j - 1];
					if (arg instanceof String)
						pstmt.setString(j, (String) arg);
					else if (arg instanceof Double)
						pstmt.setDouble(j, ((Double) (arg)).doubleValue());
					else if (arg instanceof Integer)
						pstmt.setInt(j, ((Integer) arg).intValue());
					else if (arg instanceof Boolean)
						pstmt.setBoolean(j, ((Boolean) arg).booleanValue());
					else if (arg instanceof java.sql.Date)
						pstmt.setDate(j, (java.sql.Date) (arg));
					else if (arg == null)
						pstmt.setString(j, null);
					else
						pstmt.setObject(j, arg);
				}
				pstmt.addBatch();
			}
			status = pstmt.executeBatch();
			return status;
		} catch (SQLException sqlex) {
			logger.error("SQLException " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Execute an array of updates. Will continue until no more updates are
	 * necessary. AutoCommit is disabled while running; all updates are
	 * committed together, regardless of their update counts.
	 * 盲目执行更新语句
	 * 
	 * @param updates
	 *          the sql updates to execute
	 * @return the resulting status codes.
	 */
	public int[] doBlindUpdates(SqlUpdate[] updates) throws JdbcException {

		Connection conn = getConnection();
		int i, count;
		int[] status;
		PreparedStatement pstmt = null;
		count = updates.length;
		status = new int[count];
		try {
			boolean complete = false;
			// Disabled so that all updates commit together as one transaction. Update counts are
			// not checked here, unlike in doUpdates.
			conn.setAutoCommit(false);
			for (i = 0; ; i++) {
				if (i >= updates.length) {
					complete = true;
					break;
				}
				pstmt = prepareStatement(conn, updates[i]);
				status[i] = pstmt.executeUpdate();
				pstmt.close();
			}
			if (complete) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doBlindUpdates(SqlUpdate[]): "
					+ sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return status;
	}

	/**
	 * Execute an array of updates with the given connection, which must have
	 * AutoCommit disabled. Commits when all updates have run.
	 * 
	 * @param updates
	 *          the updates to execute
	 * @param conn
	 *          the connection to use.
	 * @return the resulting status codes.
	 */
	private int[] doBlindUpdatesWithConnection(SqlUpdate[] updates,
			Connection conn) throws JdbcException {
		//here's where we verify conn
		if (conn == null) {
			logger.error("Connection null "
					+ "in doBlindUpdates(SqlUpdate[], Connection) ");
			throw new JdbcException("jdbc:error");
		}
		try {
			// The caller owns the transaction. With AutoCommit on, each update would commit on its
			// own and could not be undone as a group, so the call is refused before anything runs.
			if (conn.getAutoCommit()) {
				logger.error("AutoCommit was true "
						+ "in doBlindUpdates(SqlUpdate[], Connection) ");
				throw new JdbcException("jdbc:error");
			}
		} catch (SQLException sqlex) {
			logger.error("getAutoCommit() "
					+ "in doBlindUpdates(SqlUpdate[], Connection) "
					+ "caused SQLException " + sqlex.toString());
			throw new JdbcException("jdbc:error", sqlex);
		}

		int i, count = updates.length;
		int[] status = new int[count];
		PreparedStatement pstmt = null;
		try {

			boolean complete = false;
			for (i = 0; ; i++) {
				if (i >= updates.length) {
					complete = true;
					break;
				}
				pstmt = prepareStatement(conn, updates[i]);
				status[i] = pstmt.executeUpdate();
				pstmt.close();
			}
			if (complete) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doBlindUpdates("
					+ "SqlUpdate[], Connection): " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
		}
		return status;
	}

	/**
	 * Do a conditional update. The query is executed - if a row is found
	 * the updates are all performed, otherwise no updates are performed and
	 * the returned status codes are all 0. AutoCommit is disabled while running.
	 * 
	 * @param query
	 *          a query to use in the condition
	 * @param updates
	 *          an array of updates to perform
	 * @return an array of status codes for the updates
	 */
	public int[] doConditionalUpdate(SqlQuery query, SqlUpdate[] updates)
			throws JdbcException {

        Object t = null;
        Connection conn = getConnection();

		// If the query finds no row, this zero-filled array is returned as is. A zero entry can
		// therefore mean either that the condition failed or that the update matched nothing.
		int[] status = new int[updates.length];
		PreparedStatement pstmt = null;
		try {
			// Disabled so that the condition query and the updates run in one transaction.
			conn.setAutoCommit(false);

			pstmt = prepareStatement(conn, query);
			boolean ok = false;
			ResultSet rs = null;
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// The helper itself commits or rolls back before returning, depending on whether
				// every update changed at least one row.
				status = doUpdatesWithConnection(updates, conn);
				if (Misc.allNoneZeros(status)) {
					conn.commit();
				} else {
					conn.rollback();
				}
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doConditionalUpdate("
					+ "SqlQuery, SqlUpdate[]) " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return status;
	}

	/**
	 * Do a conditional update and blind updates. Just a boolean return to
	 * indicate the conditional passed or not, do not return the updates status
	 * of array. The query is executed - if a row is found the updates are all
	 * performed, otherwise no updates are performed. AutoCommit is disabled
	 * while running. We can not know which update fails, just return a bool.
	 * 
	 * @param query
	 *          a query to use in the condition
	 * @param updates
	 *          an array of updates to perform
	 * @return if the condition passed and the updates commit or not 
     * but if a blind sql fails, we will throw a JdbcException
	 */
	public boolean doConditionalBlindUpdate(SqlQuery query, SqlUpdate[] updates)
			throws JdbcException {

        Object t = null;
        Connection conn = getConnection();

		boolean resultBool = false;
		PreparedStatement pstmt = null;
		try {
			conn.setAutoCommit(false);

			pstmt = prepareStatement(conn, query);
			boolean ok = false;
			ResultSet rs = null;
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// every sql will throw an exception in case of failture
				int[] status = doBlindUpdatesWithConnection(updates, conn);
				conn.commit();
				resultBool = true;
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doConditionalUpdate("
					+ "SqlQuery, SqlUpdate[]) " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return resultBool;
	}

	/**
	 * Do multi conditional update, blind update with condition.
	 * 
	 * @param querys
	 * @param updates
	 * @return if condition pass and update commit or not. 
     * in case of failure, we throw a JdbcException
	 */
	public boolean doMultiConditionsBlindUpdates(SqlQuery querys[],
			SqlUpdate[][] updates) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();

		PreparedStatement pstmt = null;
		boolean queryCondition = true;
		try {
			conn.setAutoCommit(false);
			for (int i = 0; i < querys.length; i++) {
				if (pstmt != null)
					pstmt.close();
				pstmt = prepareStatement(conn, querys[i]);
				boolean ok = false;
				ResultSet rs = null;
				rs = pstmt.executeQuery();
				if (rs.next()) {
					// querys[i] guards updates[i], so updates must hold at least as many groups as
					// there are queries. Processing stops at the first query that finds no row.
					runBlindUpdates(updates[i], conn);
				} else {
					queryCondition = false;
					conn.rollback();
					break;
				}
			}
			if (queryCondition) {
				conn.commit();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doConditionalUpdate("
					+ "SqlQuery, SqlUpdate[]) " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return queryCondition;
	}

	/**
	 * AutoCommit is switched back on before the connection is released, so its next user starts
	 * in the default mode. A failed reset does not keep the connection from being freed.
	 */
	private void setAutoCommitAndFreeConnection(Connection conn) {
		if (conn == null)
			return;
		try {
			conn.setAutoCommit(true);
		} catch (Exception ignored) {
		}
		try {
			freeConnection(conn);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Run the updates on the given connection without committing; the caller
	 * owns the transaction.
	 */
	private void runBlindUpdates(SqlUpdate[] updates, Connection conn)
			throws SQLException {
		for (int i = 0; i < updates.length; i++) {
			PreparedStatement pstmt = prepareStatement(conn, updates[i]);
			try {
				pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
		}
	}

	/**
	 * Do a conditional update. The query is executed - if a row is found the
	 * single update specified is performed, otherwise no update is done and the
	 * returned status is 0. AutoCommit is disabled while running.
	 * 
	 * @param query
	 *          a query to use in the condition
	 * @param update
	 *          the update to perform
	 * @return an integer status code (as in doUpdate)
	 */
	public int doConditionalUpdate(SqlQuery query, SqlUpdate update)
			throws JdbcException {

        Object t = null;
        Connection conn = getConnection();

		// 0 is returned both when the query finds no row and when the update matches no rows.
		int status = 0;
		PreparedStatement pstmt = null;
		try {
			conn.setAutoCommit(false);
			pstmt = prepareStatement(conn, query);
			boolean ok = false;
			ResultSet rs = null;
			rs = pstmt.executeQuery();
			if (rs.next()) {
				pstmt.close();
				pstmt = prepareStatement(conn, update);
				status = pstmt.executeUpdate();
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doConditionalUpdate("
					+ "SqlQuery, SqlUpdate): " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return status;
	}

	/**
	 * doArrayListQuery		返回ArrayList,其中每个属性值用hashmap存放 
	 * @param query
	 * @return ArrayList	每一行的每个结果集的列以数据的形式保存为一个属性
	 * 	避免了原ArrayList按顺序使用的限制。
	 * @throws JdbcException
	 */
	public ArrayList doArrayListQuery(SqlQuery query) throws JdbcException {
        Object value = null;
        Connection conn = getConnection();
        ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList al = null;
		try {
			pstmt = prepareStatement(conn, query);
			al = new ArrayList();
			HashMap hm = null;
			int nCols = 1;
			rs = pstmt.executeQuery();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			nCols = rsmd.getColumnCount();
			
			String colName = null;
			char[] outTypes = query.getOutTypes();
			// Given out types must match the column count exactly. A null array means every type
			// comes from the result set metadata.
			if (outTypes != null && outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			if (outTypes == null)
				outTypes = new char[nCols];
			fillOutTypes(outTypes, rsmd, nCols);

			String[] colNames = query.getOutKeys();

            // Without out keys, the map keys are the column names from the metadata. Columns with
            // the same name overwrite each other in the row's HashMap, and the last one wins.
            if (colNames == null) {
                colNames = new String[nCols];
                for (int i = 0; i < colNames.length; i++) {
                    colNames[i] = rsmd.getColumnName(i + 1);
                }
            }
			if (outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			int maxRows = query.getMaxRows();
			// A maxRows of zero or less means no limit. For example, maxRows 5 returns at most 5
			// maps.
			int myMax = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
			int rowId = 0;
			while (rs.next() && rowId < myMax) {
				hm = new HashMap(nCols);
				for (int j = 1; j <= nCols; j++) {
					Object o = null;
					o = readColumn(rs, j, outTypes[j - 1]);
					hm.put(colNames[j - 1], o);
				}
				// Each row becomes its own map. An empty result gives an empty list, not null.
				al.add(hm);
				rowId++;
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doArrayListQuery(SqlQuery) " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		return al;
	}

	/**
	 * doHashMapQuery		返回query的第一行的每个值，填入HashMap并返回
	 * @param query
	 * @return HashMap 
	 * @throws JdbcException
	 */
	public HashMap doHashMapQuery(SqlQuery query) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();
		PreparedStatement pstmt = null;
		HashMap hm = null;
		try {
			pstmt = prepareStatement(conn, query);
			ResultSet rs = null;
			int nCols = 1;
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			nCols = rsmd.getColumnCount();
			String colName = null;
			char[] outTypes = query.getOutTypes();
			if (outTypes != null && outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			if (outTypes == null)
				outTypes = new char[nCols];
			fillOutTypes(outTypes, rsmd, nCols);

			String[] colNames = query.getOutKeys();

            if (colNames == null) {
                colNames = new String[nCols];
                for (int i = 0; i < colNames.length; i++) {
                    colNames[i] = rsmd.getColumnName(i + 1);
                }
            }
			if (outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			int maxRows = query.getMaxRows();
			int myMax = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
			int rowId = 0;
			
			// read the first line
			if(rs.next()){
				hm = new HashMap(nCols);
				for (int j = 1; j <= nCols; j++) {
					Object o = null;
					o = readColumn(rs, j, outTypes[j - 1]);
					hm.put(colNames[j - 1], o);
				}
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doHashMapQuery(SqlQuery): " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		return hm;
	}

	/**
	 * A query only returning the values of the columns specified. The result
	 * is an ArrayList with each element an object array. The order of the array
	 * is the same as the order of the query columns. String, Integer,
	 * Double and Date values are supported.
	 * 
	 * @param query
	 *          a SqlQuery object
	 * @return an arraylist of Object arrays
	 */
	public ArrayList doQuery(SqlQuery query) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ArrayList al = null;

		try {
			pstmt = prepareStatement(conn, query);
			al = new ArrayList();
			Object[] o = null;
			int nCols = 1;
			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			nCols = rsmd.getColumnCount();
			char[] outTypes = query.getOutTypes();
			if (outTypes != null && outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			if (outTypes == null)
				outTypes = new char[nCols];
			fillOutTypes(outTypes, rsmd, nCols);
			int maxRows = query.getMaxRows();
			// A maxRows of zero or less means no limit.
			int myMax = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
			int rowId = 0;
			while (rs.next() && rowId < myMax) {
				o = new Object[nCols];
				for (int j = 1; j <= nCols; j++) {
					o[j - 1] = readColumn(rs, j, outTypes[j - 1]);
				}
				// Each element is one Object[] in column order. No rows gives an empty list.
				al.add(o);
				rowId++;
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doQuery(SqlQuery): " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		return al;
	}

	/**
	 * Return the first object array of a SqlQuery. This
	 * is just a convenience method that saves you from having to write
	 * a loop and get a ResultSet object for every select.
	 *
	 * @param query the SqlQuery to execute
	 * @return an object array with value corresponding to the query fields
	 */
	public Object[] doSingleRowQuery(SqlQuery query) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();
        Object[] o = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareStatement(conn, query);
			o = null;
			int nCols = 1;
			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			nCols = rsmd.getColumnCount();
			char[] outTypes = query.getOutTypes();
			if (outTypes != null && outTypes.length != nCols) {
				throw new JdbcException("jdbc:error");
			}
			if (outTypes == null)
				outTypes = new char[nCols];
			fillOutTypes(outTypes, rsmd, nCols);
			// o stays null when the query returns no rows.
			if (rs.next()) {
				o = new Object[nCols];
				for (int jj = 1; jj <= nCols; jj++) {
					o[jj - 1] = readColumn(rs, jj, outTypes[jj - 1]);
				}
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doSingleRowQuery(SqlQuery): " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null) {
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
			}
		}
		return o;
	}

	/**
	 * A query that returns a single object - the first object of the first
	 * row in the result set of the query.  String, Integer, Double, and
	 * Date values are supported (from out_types).
	 *
	 * @param query a SqlQuery object
	 * @return a single object
	 */
	public Object doSingleValueQuery(SqlQuery query) throws JdbcException {
        Object value = null;
        Connection conn = getConnection();

        Object o = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareStatement(conn, query);
			int nCols = 1;
			ResultSet rs = null;
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();

			char[] outTypes = query.getOutTypes();
			// At most one out type is allowed, and only the first column is typed and read. Any
			// further columns are ignored.
			if (outTypes != null && outTypes.length != 1)
				throw new JdbcException("jdbc:error");
			if (outTypes == null)
				outTypes = new char[1];
			fillOutTypes(outTypes, rsmd, 1);

			// Returns null when the query returns no rows.
			if (rs.next())
				o = readColumn(rs, 1, outTypes[0]);
		} catch (SQLException sqlex) {
			logger.error("SQLException in doSingleValueQuery(SqlQuery): "
					+ sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		return o;
	}

	/**
	 * Execute one of the update-type commands (INSERT, UPDATE, DELETE, etc).
	 *
	 * @param updateCmd the sql update to perform
	 */
	public int doUpdate(SqlUpdate updateCmd) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();
		int status = 0;
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareStatement(conn, updateCmd);
			status = pstmt.executeUpdate();
		} catch (SQLException sqlex) {
			logger.error("SQLException in doUpdates(SqlUpdate): " + sqlex);
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			if (conn != null)
				try {
					freeConnection(conn);
				} catch (Exception ignored) {
				}
		}
		return status;
	}

	/**
	 * Execute an array of updates. Will continue until no more updates are
	 * necessary. AutoCommit is disabled while running. If any update returns 0,
	 * causes a rollback of all other updates performed since calling this function.
	 *
	 * @param updates the sql updates to execute
	 * @return the resulting status codes.
	 */
	public int[] doUpdates(SqlUpdate[] updates) throws JdbcException {

        Object t = null;
        Connection conn = getConnection();
		int i, count, status[];
		PreparedStatement pstmt = null;

		count = updates.length;
		status = new int[count];

		try {
			boolean complete = false;
			boolean rollback = false;
			// Disabled so that a zero count or an SQLException can roll back every update made
			// before it.
			conn.setAutoCommit(false);
			for (i = 0; ; i++) {
				if (i >= updates.length) {
					complete = true;
					break;
				}
				pstmt = prepareStatement(conn, updates[i]);
				int cont = pstmt.executeUpdate();
				status[i] = cont;
				pstmt.close();
				// A zero update count ends the loop early. complete stays false and everything run
				// so far is rolled back. With three updates where the second changes no rows,
				// status is {n, 0, 0} and none of the three is kept.
				if (cont == 0) {
					rollback = true;
					break;
				}
			}
			if (complete) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doUpdates(SqlUpdate[]) " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			setAutoCommitAndFreeConnection(conn);
		}
		return status;
	}

	/**
	 * Execute an array of updates with the given connection, which must have
	 * AutoCommit disabled. Commits when all updates changed rows, otherwise
	 * rolls back.
	 *
	 * @param updates the updates to execute
	 * @param conn    the connection to use.
	 * @return the resulting status codes.
	 */
	private int[] doUpdatesWithConnection(SqlUpdate[] updates, Connection conn)
			throws JdbcException {
		//here's where we verify conn
		if (conn == null) {
			logger.error("Connection null " + "in doUpdates(SqlUpdate[], Connection) ");
			throw new JdbcException("jdbc:error");
		}
		try {
			// AutoCommit must already be off. Otherwise the rollback on a zero count could not
			// undo the earlier updates.
			if (conn.getAutoCommit()) {
				logger.error("AutoCommit was true "
						+ "in doUpdates(SqlUpdate[], Connection) ");
				throw new JdbcException("jdbc:error");
			}
		} catch (SQLException sqlex) {
			logger.error("getAutoCommit() "
					+ "in doUpdates(SqlUpdate[], Connection) "
					+ "caused SQLException " + sqlex.toString());
			throw new JdbcException("jdbc:error", sqlex);
		}

		int i, count = updates.length, status[] = new int[count];
		PreparedStatement pstmt = null;
		try {

			boolean complete = false, rollback = false;
			for (i = 0; ; i++) {
				if (i >= updates.length) {
					complete = true;
					break;
				}
				pstmt = prepareStatement(conn, updates[i]);
				int cont = pstmt.executeUpdate();
				status[i] = cont;
				pstmt.close();
				// Same zero-count rule as doUpdates, but the commit or rollback here ends the
				// whole transaction on conn, including any work the caller did on it before this
				// call.
				if (cont == 0) {
					rollback = true;
					break;
				}
			}
			if (complete) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException sqlex) {
			logger.error("SQLException in doUpdates(SqlUpdate[], Connection) " + sqlex);
			try {
				conn.rollback();
			} catch (Exception ignored) {
			}
			throw new JdbcException("jdbc:error", sqlex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
		}

		return status;
	}

	/**
	 * Initialize the array of outTypes with the data type of each column.
	 *
	 * @param outTypes the array to initialize
	 * @param rsmd     the meta info of the result set
	 * @param nCols    the number of columns that were returned by the query.
	 */
	private void fillOutTypes(char[] outTypes, ResultSetMetaData rsmd, int nCols)
			throws SQLException {
		// outTypes must hold at least nCols entries, and column i + 1 in the metadata fills index
		// i.
		for (int i = 0; i < nCols; i++) {
			// '_' or the zero char means "derive from metadata". A fresh char[] is all zeros, so
			// then every column is typed from the result set. Any other code is kept as given, and
			// that is the only way to get 'S', since toOutType never returns it.
			if (outTypes[i] == '_' || outTypes[i] == 0)
				outTypes[i] = toOutType(rsmd.getColumnType(i + 1));
		}
	}

	/**
	 * Get a PreparedStatement ready to execute the given SqlData object.
	 * bind variables.
	 *
	 * @param conn the connection object
	 * @param data a SqlQuery or SqlUpdate object
	 * @return the PreparedStatement ready to be executed.
	 */
	private PreparedStatement prepareStatement(Connection conn, SqlData data)
			throws SQLException {

		PreparedStatement pstmt = null;

		String sqlStmt = data.getSqlStatement();

		Object[] bindValues = data.getArgs();
        pstmt = conn.prepareStatement(sqlStmt);
		pstmt.clearParameters();
		Object t = null;
		// A null args array means the statement has no bind parameters.
		int nArgs = bindValues == null ? 0 : bindValues.length;
		for (int i = 1; i <= nArgs; i++) {
			t = bindValues[i - 1];
			// JDBC parameters are 1-based, hence the index i - 1 into the array. null is tested
			// last because instanceof is false for null, and it is bound as a null string. Only
			// this binder handles Blob; the batch methods pass a Blob to setObject.
			if (t instanceof String)
				pstmt.setString(i, (String) t);
			else if (t instanceof Double)
				pstmt.setDouble(i, ((Double) (t)).doubleValue());
			else if (t instanceof Integer)
				pstmt.setInt(i, ((Integer) t).intValue());
			else if (t instanceof Boolean)
				pstmt.setBoolean(i, ((Boolean) t).booleanValue());
			else if (t instanceof java.sql.Date)
				pstmt.setDate(i, (java.sql.Date) (t));
			else if (t instanceof java.sql.Blob)
				pstmt.setBlob(i, (java.sql.Blob) (t));
			else if (t == null)
				pstmt.setString(i, null);
			else
				pstmt.setObject(i, t);
		}

		// The caller owns the returned statement and must close it.
		return pstmt;
	}

	/**
	 * Returns the out type code corresponding to a SQL column type.
	 *
	 * @param sqlType type of the column (use java.sql.Types)
	 * @return the code of the corresponding out type
	 */
	private char toOutType(int sqlType) {
		// SQL types not listed here, such as BIGINT and NUMERIC, fall to 'o' and are read with
		// getObject, so their Java class is whatever the driver returns. DECIMAL maps to 'r' and
		// is read as a double.
		switch (sqlType) {
			case Types.BIT:
				return 'b';
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				return 'i';
			case Types.NULL:
				return 'n';
			case Types.CHAR:
			case Types.VARCHAR:
				return 's';
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return 'r';
			case Types.DATE:
				return 'd';
			case Types.TIME:
				return 't';
			case Types.TIMESTAMP:
				return 'p';
			case Types.BLOB:
				return 'm';
			default:
				return 'o';
		}
	}

	/**
	 * Get an object from a ResultSet given its position and out type code.
	 *
	 * @param rs           the ResultSet
	 * @param columnIndex  the column number
	 * @param columnToType the out type code corresponding to the column
	 * @return the Object in the column.
	 */
	private Object readColumn(ResultSet rs, int columnIndex, char columnToType)
			throws SQLException {
		Object value = null;
		// Codes 'r', 'i' and 'b' read primitive values, so a SQL NULL comes back as 0.0, 0 or
		// false rather than null. When null must be told apart from zero, use 'o', which reads
		// through getObject.
		switch (columnToType) {
			case 'r':
				value = new Double(rs.getDouble(columnIndex));
				break;
			case 'i':
				value = new Integer(rs.getInt(columnIndex));
				break;
			case 's':
				value = Misc.null2EmptyString(rs.getString(columnIndex));
				break;
			case 'S':
				value = Misc.null2EmptyStringWithTrim(rs.getString(columnIndex));
				break;
			case 'd':
				value = rs.getDate(columnIndex);
				break;
			case 't':
				value = rs.getTime(columnIndex);
				break;
			case 'p':
				value = rs.getTimestamp(columnIndex);
				break;
			case 'b':
				value = new Boolean(rs.getBoolean(columnIndex));
				break;
			case 'm':
				value = rs.getBlob(columnIndex);
				break;
			case 'n':
				value = null;
				break;
			default:
				value = rs.getObject(columnIndex);
		}
		return value;
	}
}
