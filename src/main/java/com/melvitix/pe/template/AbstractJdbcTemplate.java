/*
 * Gives a template an iBATIS SQL map and a SQL executor, set through setters, with no application
 * context. Both resolver ids return the inherited dbId, so the SQL map, the executor and the
 * transaction template are picked by the same database id.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.config.support.SqlExecutorIdResolver;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.config.support.SqlMapIdResolver;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public abstract class AbstractJdbcTemplate extends AbstractTemplate implements
		SqlMapAware, SqlExecutorAware, SqlExecutorIdResolver, SqlMapIdResolver {

	private SqlMapClientOperations sqlMap;

	private SqlExecutor sqlExecutor;

	public SqlExecutor getSqlExecutor() {
		return sqlExecutor;
	}

	public SqlMapClientOperations getSqlMap() {
		return sqlMap;
	}

	public void setSqlExecutor(SqlExecutor executor) {
		sqlExecutor = executor;
	}

	public void setSqlMap(SqlMapClientOperations operations) {
		sqlMap = operations;
	}

	/**
	 * Returns null until setDatabaseId has been called.
	 */
	public String getSqlExecutorId() {
		return dbId;
	}

	public String getSqlMapId() {
		return dbId;
	}

}
