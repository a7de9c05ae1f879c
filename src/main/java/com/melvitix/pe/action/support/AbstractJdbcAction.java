/*
 * Base for actions that need database access, holding an iBATIS SqlMapClientOperations, a
 * SqlExecutor and a Spring TransactionTemplate. Each is injected through the setter that its
 * matching Aware interface declares. The getters return whatever was set, or null if nothing was,
 * so subclasses implementing Action can use them only after configuration.
 */
package com.melvitix.pe.action.support;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.config.support.TransactionTemplateAware;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import org.springframework.orm.ibatis.SqlMapClientOperations;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Abstract Action which uses a  JDBC driver, actual implmentations
 * would require valid jdbc config data
 * 
 *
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

	public void setTransactionTemplate(
			TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}
	
	public TransactionTemplate getTransactionTemplate() {
		return this.transactionTemplate;
	}

}
