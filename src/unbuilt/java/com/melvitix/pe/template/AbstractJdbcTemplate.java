/*
 * Base template for JDBC-backed work: it keeps an iBATIS SqlMapClientOperations and a SqlExecutor
 * injected through setters. It reports the DB_ID set via setDatabaseId as the id of both, so
 * whatever resolves those ids binds one database. Unlike AbstractApplicationObjectTemplate, it
 * holds no ApplicationContext.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.config.support.SqlExecutorIdResolver;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.config.support.SqlMapIdResolver;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public abstract class AbstractJdbcTemplate extends AbstractTemplate implements  SqlMapAware,
		SqlExecutorAware, SqlExecutorIdResolver, SqlMapIdResolver {

	private SqlMapClientOperations sqlMap;

	private SqlExecutor sqlExecutor;

	public SqlExecutor getSqlExecutor() {
		return sqlExecutor;
	}

	public SqlMapClientOperations getSqlMap() {
		return sqlMap;
	}

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	public String getSqlExecutorId() {
		return DB_ID;
	}

	public String getSqlMapId() {
		return DB_ID;
	}
}
