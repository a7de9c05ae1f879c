package com.melvitix.pe.service.jdbc;

import com.melvitix.pe.service.jdbc.support.DbUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

/**
 * A class that simplifies the execution of SQL queries, either on Connections supplied by the caller or on Connections taken from its DataSource. All of
 * the query methods in this class will throw an SQLException if a database access error occurs. The SQLException will contain a detailed message.
 */
public class QueryRunner {

    /**
     * String parameters longer than this are bound as character streams.
     */
    public static final int STRING_MAX_LENGTH = 1024;

    /**
     * Only the methods without a Connection argument use this; until it is set they fail with
     * NullPointerException.
     */
    protected DataSource dataSource = null;

    /**
     * Constructor for QueryRunner.
     */
    public QueryRunner() {}

    /**
     * Constructor for QueryRunner.
     * 
     * @param ds
     *            The DataSource to retrieve connections from.
     */
    public QueryRunner(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Execute a batch of SQL INSERT, UPDATE, or DELETE queries.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL to execute.
     * @param params
     *            An array of query replacement parameters. Each row in this array is one set of batch replacement values.
     * @return The number of rows updated per statement.
     * @exception SQLException
     *                if a database access error occurs
     */
    public int[] batch(Connection conn, String sql, Object[][] params)
        throws SQLException {
        PreparedStatement stmt = null;
        int[] rows = null;
        try {
            stmt = this.prepareStatement(conn, sql);

            // params must not be null, since its length is read directly. Each row is bound and
            // added in order, so the counts returned line up with params by index.
            for (int i = 0; i < params.length; i++) {
                this.fillStatement(stmt, params[i]);
                stmt.addBatch();
            }
            rows = stmt.executeBatch();

        } catch (SQLException e) {
            // throwQueryException always throws, so rows is returned only after executeBatch
            // succeeds.
            this.throwQueryException(e, sql, params);
        } finally {
            // The statement is closed on both success and failure; the connection belongs to the
            // caller and stays open.
            DbUtils.close(stmt);
        }

        return rows;
    }

    /**
     * Execute a batch of SQL INSERT, UPDATE, or DELETE queries.
     * 
     * @param sql
     *            The SQL to execute.
     * @param params
     *            An array of query replacement parameters. Each row in this array is one set of batch replacement values.
     * @return The number of rows updated per statement.
     * @exception SQLException
     *                if a database access error occurs
     */
    public int[] batch(String sql, Object[][] params) throws SQLException {
        // This runner took the connection itself, so it closes it, unlike the overloads that take
        // a Connection argument.
        Connection conn = this.dataSource.getConnection();

        try {
            return this.batch(conn, sql, params);
        } finally {
            DbUtils.close(conn);
        }
    }

    /**
     * Fill the <code>PreparedStatement</code> replacement parameters with the given objects.
     * 
     * @param stmt
     *            PreparedStatement to fill
     * @param params
     *            Query replacement parameters; <code>null</code> is a valid value to pass in.
     * @throws SQLException
     *             if a database access error occurs
     */
    protected void fillStatement(PreparedStatement stmt, Object[] params)
        throws SQLException {

        // Null means no binding at all, so the SQL must contain no placeholders.
        if (params == null) {
            return;
        }

        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                if ((params[i] instanceof String)
                    && (((String)params[i]).length() > STRING_MAX_LENGTH)) {
                    // JDBC parameter indexes start at 1, so array slot i fills placeholder i + 1.
                    // The length passed is the character count of the string.
                    stmt.setCharacterStream(i + 1, new StringReader(
                        (String)params[i]), ((String)params[i]).length());
                } else {
                    stmt.setObject(i + 1, params[i]);
                }
            } else {
                // Every null is bound with type VARCHAR, whatever the column type is.
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            }
        }
    }

    /**
     * Returns the DataSource this runner is using.
     * 
     * @return DataSource this runner is using.
     */
    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Factory method that creates and initializes a <code>PreparedStatement</code> object for the given SQL.
     * 
     * @param conn
     *            The Connection used to create the PreparedStatement
     * @param sql
     *            The SQL statement to prepare.
     * @return An initialized <code>PreparedStatement</code>.
     * @exception SQLException
     *                if a database access error occurs
     */
    protected PreparedStatement prepareStatement(Connection conn, String sql)
        throws SQLException {
        // The statement is created with the JDBC default cursor type, forward-only, so scrollTo
        // steps with next() unless a subclass overrides this method.
        return conn.prepareStatement(sql);
    }

    /**
     * Execute an SQL SELECT query with a single replacement parameter. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL statement to execute.
     * @param param
     *            The replacement parameter.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, Object param,
        ResultSetHandler rsh) throws SQLException {
        // A null single parameter becomes a one-element array and binds one NULL placeholder; it
        // is not the same as passing no parameters.
        return this.query(conn, sql, new Object[] {param}, rsh);
    }

    /**
     * Execute an SQL SELECT query with a single replacement parameter. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL statement to execute.
     * @param param
     *            The replacement parameter.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @param fromRow
     * @param toRow
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, Object param,
        ResultSetHandler rsh, int fromRow, int toRow) throws SQLException {
        return this.query(conn, sql, new Object[] {param}, rsh, fromRow, toRow);
    }

    /**
     * Execute an SQL SELECT query with replacement parameters. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL statement to execute.
     * @param params
     *            Initialize the PreparedStatement's IN parameters with this array.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, Object[] params,
        ResultSetHandler rsh) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Object result = null;

        try {
            stmt = this.prepareStatement(conn, sql);
            this.fillStatement(stmt, params);
            // The subclass hook runs before the handler, so the handler only ever sees the wrapped
            // result set.
            rs = this.wrapResultSet(stmt.executeQuery());
            result = rsh.handle(rs, -1);

        } catch (SQLException e) {
            this.throwQueryException(e, sql, params);
        } finally {
            // The nested finally still closes the statement if closing the result set throws.
            try {
                DbUtils.close(rs);
            } finally {
                DbUtils.close(stmt);
            }
        }

        return result;
    }

    /**
     * Execute an SQL SELECT query with replacement parameters. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL statement to execute.
     * @param params
     *            Initialize the PreparedStatement's IN parameters with this array.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @param fromRow
     * @param toRow
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, Object[] params,
        ResultSetHandler rsh, int fromRow, int toRow) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Object result = null;

        try {
            stmt = this.prepareStatement(conn, sql);
            this.fillStatement(stmt, params);
            rs = this.wrapResultSet(stmt.executeQuery());
            // The cursor is positioned before the handler runs. The handler then receives toRow as
            // its limit, where the unpaged form passes -1.
            this.scrollTo(rs, fromRow);
            result = rsh.handle(rs, toRow);

        } catch (SQLException e) {
            this.throwQueryException(e, sql, params);
        } finally {
            try {
                DbUtils.close(rs);
            } finally {
                DbUtils.close(stmt);
            }
        }

        return result;
    }

    /**
     * Executes the given SELECT SQL without any replacement parameters. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The connection to execute the query in.
     * @param sql
     *            The query to execute.
     * @param rsh
     *            The handler that converts the results into an object.
     * @return The object returned by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, ResultSetHandler rsh)
        throws SQLException {
        // A bare null would also pick the Object[] overload as the most specific one. Casting to
        // Object instead would bind a single NULL parameter.
        return this.query(conn, sql, (Object[])null, rsh);
    }

    /**
     * Executes the given SELECT SQL without any replacement parameters. The caller is responsible for closing the connection.
     * 
     * @param conn
     *            The connection to execute the query in.
     * @param sql
     *            The query to execute.
     * @param rsh
     *            The handler that converts the results into an object.
     * @param fromRow
     * @param toRow
     * @return The object returned by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(Connection conn, String sql, ResultSetHandler rsh,
        int fromRow, int toRow) throws SQLException {
        return this.query(conn, sql, null, rsh, fromRow, toRow);
    }

    /**
     * Execute an SQL SELECT query with a single replacement parameter.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param param
     *            The replacement parameter.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(String sql, Object param, ResultSetHandler rsh)
        throws SQLException {
        return this.query(sql, new Object[] {param}, rsh);
    }

    /**
     * Execute an SQL SELECT query with a single replacement parameter.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param param
     *            The replacement parameter.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @param fromRow
     * @param toRow
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(String sql, Object param, ResultSetHandler rsh,
        int fromRow, int toRow) throws SQLException {
        return this.query(sql, new Object[] {param}, rsh, fromRow, toRow);
    }

    /**
     * Executes the given SELECT SQL query on a connection from the DataSource and returns a result object.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param params
     *            Initialize the PreparedStatement's IN parameters with this array.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(String sql, Object[] params, ResultSetHandler rsh)
        throws SQLException {

        Connection conn = this.dataSource.getConnection();

        try {
            return this.query(conn, sql, params, rsh);
        } finally {
            DbUtils.close(conn);
        }
    }

    /**
     * Executes the given SELECT SQL query on a connection from the DataSource and returns a result object.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param params
     *            Initialize the PreparedStatement's IN parameters with this array.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @param fromRow
     * @param toRow
     * @return An object generated by the handler.
     * @exception java.sql.SQLException
     */
    public Object query(String sql, Object[] params, ResultSetHandler rsh,
        int fromRow, int toRow) throws SQLException {

        Connection conn = this.dataSource.getConnection();

        try {
            return this.query(conn, sql, params, rsh, fromRow, toRow);
        } finally {
            DbUtils.close(conn);
        }
    }

    /**
     * Executes the given SELECT SQL without any replacement parameters.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(String sql, ResultSetHandler rsh) throws SQLException {
        return this.query(sql, (Object[])null, rsh);
    }

    /**
     * Executes the given SELECT SQL without any replacement parameters.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param rsh
     *            The handler used to create the result object from the ResultSet.
     * @param fromRow
     * @param toRow
     * @return An object generated by the handler.
     * @exception SQLException
     *                if a database access error occurs
     */
    public Object query(String sql, ResultSetHandler rsh, int fromRow, int toRow)
        throws SQLException {
        return this.query(sql, (Object[])null, rsh, fromRow, toRow);
    }

    /**
     * Throws a new exception with a more informative error message.
     * 
     * @param cause
     *            The original exception that will be chained to the new exception when it's rethrown.
     * 
     * @param sql
     *            The query that was executing when the exception happened.
     * 
     * @param params
     *            The query replacement parameters; <code>null</code> is a valid value to pass in.
     * 
     * @throws SQLException
     *             if a database access error occurs
     */
    protected void throwQueryException(SQLException cause, String sql,
        Object[] params) throws SQLException {

        // The new message carries the driver message, the SQL and the parameters, with "[]" shown
        // when there are none.
        StringBuffer msg = new StringBuffer(cause.getMessage());
        msg.append(" Query: ");
        msg.append(sql);
        msg.append(" Parameters: ");

        if (params == null) {
            msg.append("[]");
        } else {
            msg.append(Arrays.asList(params));
        }

        // The original exception is attached with setNextException rather than as the cause, so
        // getCause() on the thrown exception is null.
        SQLException e = new SQLException(msg.toString());
        e.setNextException(cause);
        throw e;
    }

    /**
     * Sets the DataSource to use to retrieve Connections. A sub-class can call this method after it is instantiated to make the QueryRunner useful without calling the methods
     * that take a Connection.
     * 
     * @param ds
     *            The DataSource to retrieve connections from.
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Execute an SQL INSERT, UPDATE, or DELETE query without replacement parameters.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL to execute.
     * @return The number of rows updated.
     * @throws SQLException
     *             if a database access error occurs
     */
    public int update(Connection conn, String sql) throws SQLException {
        return this.update(conn, sql, (Object[])null);
    }

    /**
     * Execute an SQL INSERT, UPDATE, or DELETE query with a single replacement parameter.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL to execute.
     * @param param
     *            The replacement parameter.
     * @return The number of rows updated.
     * @throws SQLException
     *             if a database access error occurs
     */
    public int update(Connection conn, String sql, Object param)
        throws SQLException {
        return this.update(conn, sql, new Object[] {param});
    }

    /**
     * Execute an SQL INSERT, UPDATE, or DELETE query.
     * 
     * @param conn
     *            The Connection to use to run the query.
     * @param sql
     *            The SQL to execute.
     * @param params
     *            An array of query replacement parameters. This can be null to indicate that there are no parameters. This is equivalent to calling update(conn, sql)
     *            directly.
     * @return The number of rows updated.
     * @throws SQLException
     *             if a database access error occurs
     */
    public int update(Connection conn, String sql, Object[] params)
        throws SQLException {
        PreparedStatement stmt = null;
        int rows = 0;

        try {
            stmt = this.prepareStatement(conn, sql);
            this.fillStatement(stmt, params);
            rows = stmt.executeUpdate();

        } catch (SQLException e) {
            this.throwQueryException(e, sql, params);
        } finally {
            DbUtils.close(stmt);
        }

        return rows;
    }

    /**
     * Execute an SQL INSERT, UPDATE, or DELETE query without replacement parameters.
     * 
     * @param sql
     *            The SQL to execute.
     * @return The number of rows updated.
     * @throws SQLException
     *             if a database access error occurs
     */
    public int update(String sql) throws SQLException {
        return this.update(sql, (Object[])null);
    }

    /**
     * Execute an SQL INSERT, UPDATE, or DELETE query with a single replacement parameter.
     * 
     * @param sql
     *            The SQL to execute.
     * @param param
     *            The replacement parameter.
     * @return The number of rows updated.
     * @throws SQLException
     *             if a database access error occurs
     */
    public int update(String sql, Object param) throws SQLException {
        return this.update(sql, new Object[] {param});
    }

    /**
     * Executes the given INSERT, UPDATE, or DELETE SQL statement. The <code>Connection</code> is retrieved from the <code>DataSource</code>.
     * 
     * @param sql
     *            The SQL statement to execute.
     * @param params
     *            Initializes the PreparedStatement's IN (i.e. '?') parameters.
     * @exception SQLException
     *                if a database access error occurs
     * @return The number of rows updated.
     */
    public int update(String sql, Object[] params) throws SQLException {
        Connection conn = this.dataSource.getConnection();

        try {
            return this.update(conn, sql, params);
        } finally {
            DbUtils.close(conn);
        }
    }

    /**
     * Hook for subclasses to wrap the <code>ResultSet</code>; by default it is returned unchanged.
     * 
     * @param rs
     *            The ResultSet to wrap.
     * @return The ResultSet to use.
     */
    protected ResultSet wrapResultSet(ResultSet rs) {
        // Unchanged by default; a subclass may return a wrapper, but the statement still owns and
        // closes the original result set.
        return rs;
    }

    /**
     * Position the <code>ResultSet</code> starting at the given row.
     * 
     * @param rs
     *            The result set to 'scroll'.
     * @param startRow
     *            Position the result set at this row.
     * @throws SQLException
     */
    protected void scrollTo(ResultSet rs, int startRow) throws SQLException {
        // On a forward-only cursor, next() is called startRow times and the loop stops early when
        // rows run out. startRow 10 leaves the cursor on row 10, or after the last row if there
        // are fewer rows.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
            for (int i = 0; i < startRow; i++) {
                if (!rs.next()) {
                    break;
                }
            }
        } else {
            // absolute(startRow) places a scrollable cursor on the same row as the loop above
            // would. Zero or negative values leave it before the first row, and the loop also does
            // nothing for them.
            if (startRow > 0) {
                rs.absolute(startRow);
            }
        }
    }

}
