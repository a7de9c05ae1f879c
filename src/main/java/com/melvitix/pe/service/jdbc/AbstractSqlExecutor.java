/*
 * Implements each SqlExecutor query, update and batch call on top of a QueryRunner. Subclasses
 * only supply and release connections through getConnection and closeConnection. Each call takes
 * one connection, optionally logs the SQL and its parameters, hands the work to the runner, turns
 * any SQLException into SqlException, and releases the connection in a finally block. The typed
 * query methods differ only in the ResultSetHandler they build per call and the cast applied to
 * its result.
 */
package com.melvitix.pe.service.jdbc;

import com.melvitix.pe.service.jdbc.impl.ArrayHandler;
import com.melvitix.pe.service.jdbc.impl.ArrayListHandler;
import com.melvitix.pe.service.jdbc.impl.BeanHandler;
import com.melvitix.pe.service.jdbc.impl.BeanListHandler;
import com.melvitix.pe.service.jdbc.impl.ColumnHandler;
import com.melvitix.pe.service.jdbc.impl.ColumnListHandler;
import com.melvitix.pe.service.jdbc.impl.MapHandler;
import com.melvitix.pe.service.jdbc.impl.MapListHandler;
import com.melvitix.pe.service.jdbc.support.StringTrimmedResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>标题: 核心产品构件组 - 基本构件</p>
 * <p>描述: 核心构件的抽象执行器</p>
 */
public abstract class AbstractSqlExecutor implements SqlExecutor {

    /**
     * 本地日志输出对象
     */
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 是否输出SQL
     */
    private boolean showSql;

    /**
     * 具体查询运行器
     */
    private QueryRunner queryRunner = new QueryRunner() {
        // QueryRunner passes every result set from executeQuery through this hook before a handler
        // sees it, so both the paged and the unpaged query paths get the StringTrimmedResultSet
        // wrapper.
        protected ResultSet wrapResultSet(ResultSet rs) {
            return StringTrimmedResultSet.wrap(rs);
        }
    };

    /**
     * 构造器
     */
    public AbstractSqlExecutor() {
    }


    /**
     * to set whether output the sql.
     * @param flag
     */
    public void setShowSql(boolean flag) {
        // Only read by logSql and logBatch; when false, nothing is built or logged.
        this.showSql = flag;
    }


    /**
     * to set which delegate to execute the script.
     * @param runner
     */
    public void setDelegate(QueryRunner runner) {
        // Replaces the default runner entirely, so the StringTrimmedResultSet wrapping is lost
        // unless the new runner does its own wrapping.
        this.queryRunner = runner;
    }


    /*
     * 输出SQL
     */
    private void logSql(String sql, Object[] args) {
        // For sql "select * from Test where name=?" and args {"name03"} this logs "execSql: select
        // * from Test where name=?; params [name03]"; with null args the params part is left out.
        if ( showSql ) {
            StringBuffer buf = new StringBuffer(128);
            buf.append("execSql: ").append(sql);
            if ( args != null )
                buf.append("; params ").append(Arrays.asList(args));
            log.info(buf);
        }
    }

    /*
     * 输出批量SQL
     */
    private void logBatch(String sql, Object[][] params) {
        // Logs one header line, then one line per non-null row, for example "params(0) [000,
        // name01]"; a null params array logs only the header.
        if ( showSql ) {
            log.info(new StringBuffer("execBatch: ").append(sql).toString());
            for ( int i = 0; params != null && i < params.length; i++ ) {
                if ( params[i] != null )
                    log.info(new StringBuffer("params(").append(i).append(") ")
                             .append(Arrays.asList(params[i])).toString());
            }
        }
    }



    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#update(java.lang.String, java.lang.Object[])
     */
    public int update(String sql, Object[] args) throws SqlException {
        // The connection is taken before the try, so if getConnection fails there is nothing for
        // closeConnection to release.
        Connection conn = getConnection();
        try {
            // Logged before execution, so a failing statement still appears in the log.
            logSql(sql, args);
            return queryRunner.update(conn, sql, args);
        }
        catch ( SQLException e ) {
            // The runner has already added the SQL text and its parameters to the message before
            // this wrapping.
            throw new SqlException(e);
        }
        finally {
            closeConnection(conn);
        }
    }


    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#batch(java.lang.String, java.lang.Object[][])
     */
    public int[] batch(String sql, Object[][] params) throws SqlException {
        // params must not be null: logBatch tolerates null, but QueryRunner.batch reads
        // params.length. The result holds one update count per params row, as executeBatch reports
        // it.
        Connection conn = getConnection();
        try {
            logBatch(sql, params);
            return queryRunner.batch(conn, sql, params);
        }
        catch ( SQLException e ) {
            throw new SqlException(e);
        }
        finally {
            closeConnection(conn);
        }
    }



    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#query(java.lang.String, java.lang.Object[], com.melvitix.pe.service.jdbc.ResultSetHandler, int, int)
     */
    public Object query(String sql, Object[] params, ResultSetHandler rsh, int startRow, int endRow) throws SqlException {
        Connection conn = getConnection();
        try {
            logSql(sql, params);
            // The runner first moves the cursor past startRow rows and then passes endRow to the
            // handler. On a forward-only result set, startRow 10 means ten next() calls, stopping
            // early if the rows run out. On a scrollable one it calls absolute(10), and a startRow
            // of 0 or less leaves the cursor unmoved.
            return queryRunner.query(conn, sql, params, rsh, startRow, endRow);
        }
        catch ( SQLException e ) {
            throw new SqlException(e);
        }
        finally {
            closeConnection(conn);
        }
    }


    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#query(java.lang.String, java.lang.Object[], com.melvitix.pe.service.jdbc.ResultSetHandler)
     */
    public Object query(String sql, Object[] params, ResultSetHandler rsh) throws SqlException {
        Connection conn = getConnection();
        try {
            logSql(sql, params);
            // Without paging, the runner passes -1 to the handler as the row limit.
            return queryRunner.query(conn, sql, params, rsh);
        }
        catch ( SQLException e ) {
            throw new SqlException(e);
        }
        finally {
            closeConnection(conn);
        }
    }


    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryArray(java.lang.String, java.lang.Object[])
     */
    public Object[] queryArray(String sql, Object[] params) throws SqlException {
        // A new handler is built for each call, so handlers carry no state between queries. The
        // cast throws ClassCastException if the handler returns anything other than an array.
        return (Object[])query(sql, params, new ArrayHandler());
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryArrayList(java.lang.String, java.lang.Object[], int, int)
     */
    public List queryArrayList(String sql, Object[] params, int startRow, int endRow) throws SqlException {
        // Same paging rules as query with startRow and endRow, one Object[] per row.
        return (List)query(sql, params, new ArrayListHandler(), startRow, endRow);
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryArrayList(java.lang.String, java.lang.Object[])
     */
    public List queryArrayList(String sql, Object[] params) throws SqlException {
        return (List)query(sql, params, new ArrayListHandler());
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryBean(java.lang.String, java.lang.Object[], java.lang.Class)
     */
    public Object queryBean(String sql, Object[] params, Class cls) throws SqlException {
        // The class is handed to BeanHandler, which decides how columns reach the bean; the result
        // is returned uncast.
        return query(sql, params, new BeanHandler(cls));
    }


    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryBeanList(java.lang.String, java.lang.Object[], java.lang.Class, int, int)
     */
    public List queryBeanList(String sql, Object[] params, Class cls, int startRow, int endRow) throws SqlException {
        return (List)query(sql, params, new BeanListHandler(cls), startRow, endRow);
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryBeanList(java.lang.String, java.lang.Object[], java.lang.Class)
     */
    public List queryBeanList(String sql, Object[] params, Class cls) throws SqlException {
        // Unpaged variant: the handler receives -1 as its row limit.
        return (List)query(sql, params, new BeanListHandler(cls));
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryMap(java.lang.String, java.lang.Object[])
     */
    public Map queryMap(String sql, Object[] params) throws SqlException {
        // The result of MapHandler is cast to Map; only the handler decides which row it reads.
        return (Map)query(sql, params, new MapHandler());
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryMapList(java.lang.String, java.lang.Object[], int, int)
     */
    public List queryMapList(String sql, Object[] params, int startRow, int endRow) throws SqlException {
        return (List)query(sql, params, new MapListHandler(), startRow, endRow);
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryMapList(java.lang.String, java.lang.Object[])
     */
    public List queryMapList(String sql, Object[] params) throws SqlException {
        return (List)query(sql, params, new MapListHandler());
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryObject(java.lang.String, java.lang.Object[], java.lang.String)
     */
    public Object queryObject(String sql, Object[] params, String columnName) throws SqlException {
        // columnName tells ColumnHandler which column's value to return; the value is returned
        // uncast.
        return query(sql, params, new ColumnHandler(columnName));
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryObjectList(java.lang.String, java.lang.Object[], java.lang.String, int, int)
     */
    public List queryObjectList(String sql, Object[] params, String columnName, int startRow, int endRow) throws SqlException {
        return (List)query(sql, params, new ColumnListHandler(columnName), startRow, endRow);
    }

    /* (non-Javadoc)
     * @see com.melvitix.pe.service.jdbc.SqlExecutor#queryObjectList(java.lang.String, java.lang.Object[], java.lang.String)
     */
    public List queryObjectList(String sql, Object[] params, String columnName) throws SqlException {
        // Unpaged variant of queryObjectList, with one column value per element.
        return (List)query(sql, params, new ColumnListHandler(columnName));
    }

}
