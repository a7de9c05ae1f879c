/*
 * Supplies AbstractSqlExecutor with connections taken straight from a DataSource: one fresh
 * connection per executor call, closed when that call finishes.
 */
package com.melvitix.pe.service.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * <p>标题: 核心产品构件组 - 基本构件</p>
 * <p>描述: 直接使用数据源连接的核心构件执行器</p>
 */
public class SimpleSqlExecutor extends AbstractSqlExecutor {


    /**
     * 数据源
     */
    private DataSource dataSource;


    /**
     * 构造器
     */
    public SimpleSqlExecutor() {
    }


    /**
     * 设置数据源对象
     *
     * @param ds 数据源对象
     */
    public void setDataSource(DataSource ds) {
        // Must be set before the first call, because getConnection dereferences it.
        this.dataSource = ds;
    }


    /**
     * 获取数据库连接
     */
    public Connection getConnection() throws SqlException {
        try {
            // Each call gets its own connection, so two executor calls never share one here.
            return dataSource.getConnection();
        }
        catch ( SQLException e ) {
            throw new SqlException(e);
        }
    }

    /**
     * 关闭数据库连接
     */
    public void closeConnection(Connection conn) throws SqlException {
        try {
            // Called from AbstractSqlExecutor's finally blocks, so a connection from getConnection
            // never outlives a single update, batch or query.
            conn.close();
        }
        catch ( SQLException e ) {
            throw new SqlException(e);
        }
    }


}
