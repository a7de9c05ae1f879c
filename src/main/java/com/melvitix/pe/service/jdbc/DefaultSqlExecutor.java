/*
 * Supplies AbstractSqlExecutor with connections through Spring's DataSourceUtils. A connection
 * bound to the current Spring-managed transaction is reused, and it is released back rather than
 * closed.
 */
package com.melvitix.pe.service.jdbc;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * <p>标题: 核心产品构件组 - 基本构件</p>
 * <p>描述: 核心构件默认实现</p>
 */
public class DefaultSqlExecutor extends AbstractSqlExecutor {

    /**
     * 数据源
     */
    private DataSource dataSource;


    /**
     * 构造器
     */
    public DefaultSqlExecutor() {
    }

    /**
     * 设置数据源对象
     *
     * @param ds 数据源对象
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }


    /*
     * 获取数据库连接
     */
    public Connection getConnection() throws SqlException {
        try {
            // DataSourceUtils reports failures as unchecked Spring exceptions, which are rewrapped
            // as SqlException here.
            return DataSourceUtils.getConnection(dataSource);
        }
        catch ( RuntimeException e ) {
            throw new SqlException(e);
        }
    }

    /*
     * 关闭数据库连接
     */
    public void closeConnection(Connection conn) throws SqlException {
        // Connections bound to a Spring transaction stay open until that transaction ends.
        DataSourceUtils.releaseConnection(conn, dataSource);
    }


}
