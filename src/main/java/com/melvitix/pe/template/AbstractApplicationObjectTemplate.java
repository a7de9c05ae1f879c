/*
 * Extends the base template with a Spring application context, an iBATIS SQL map and a SQL
 * executor, each received through its setter. Action lookup goes through TransUtil using the
 * stored context, so setApplicationContext must have been called before getActionsByTransactionId
 * or resolveAction. Both resolver ids return the inherited database id, so the SQL map, the
 * executor and the transaction template are all selected by that one id.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.config.support.SqlExecutorAware;
import com.melvitix.pe.config.support.SqlExecutorIdResolver;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.config.support.SqlMapIdResolver;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import java.util.Iterator;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.ibatis.SqlMapClientOperations;

public abstract class AbstractApplicationObjectTemplate extends
		AbstractTemplate implements ApplicationContextAware, SqlMapAware,
		SqlExecutorAware, SqlExecutorIdResolver, SqlMapIdResolver {

	private ApplicationContext applicationContext;

	private SqlMapClientOperations sqlMap;

	private SqlExecutor sqlExecutor;

	/**
	 * Looks up the transaction config bean named by transactionId and returns its template actions
	 * merged with its own, with transaction entries replacing template entries that share a key.
	 */
	public Map getActionsByTransactionId(String transactionId) {
		return TransUtil.getActionsByTransactionId(getApplicationContext(),
				transactionId);
	}

	/**
	 * Returns the first action in the merged map's iteration order that is an instance of the
	 * given type, or null when none matches; if neither the transaction nor its template has
	 * actions, the merged map is null and the iteration throws NullPointerException.
	 */
	public Action resolveAction(String transactionId, Class type) {
		Map actions = getActionsByTransactionId(transactionId);
		Iterator it = actions.keySet().iterator();
		while (it.hasNext()) {
			Action action = (Action) actions.get(it.next());
			if (type.isInstance(action)) {
				return action;
			}
		}
		return null;
	}

	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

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
	 * The SQL executor and SQL map ids both come from the same dbId set through setDatabaseId.
	 */
	public String getSqlExecutorId() {
		return dbId;
	}

	public String getSqlMapId() {
		return dbId;
	}

}
