package com.melvitix.pe.action.support;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.config.support.TransactionTemplateAware;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import org.springframework.orm.ibatis.SqlMapClientOperations;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds the SqlMap, SqlExecutor and TransactionTemplate passed to the Aware setters. Each getter
 * returns null until its setter has run.
 */
public abstract class AbstractJdbcAction implements Action, SqlMapAware,
		SqlExecutorAware, TransactionTemplateAware {

	private SqlMapClientOperations sqlMap;

	private SqlExecutor sqlExecutor;

	private TransactionTemplate transactionTemplate;

	public SqlMapClientOperations getSqlMap() {
		return sqlMap;
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	public SqlExecutor getSqlExecutor() {
		return sqlExecutor;
	}

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

}
