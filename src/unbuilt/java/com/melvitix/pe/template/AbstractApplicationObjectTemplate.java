/*
 * Base template that adds three things to AbstractTemplate's configuration: the Spring
 * ApplicationContext, an iBATIS SqlMapClientOperations and a SqlExecutor, each filled in through
 * its setter. It reports DB_ID from AbstractTemplate as the id of both the SQL executor and the
 * SQL map, so whatever resolves those ids binds both to one database. Through the context it can
 * fetch the merged action map of any transaction bean from TransUtil and search that map for an
 * action of a given class.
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

	public Map getActionsByTransactionId(String transactionId) {
		return TransUtil.getActionsByTransactionId(getApplicationContext(),
				transactionId);
	}
	
	/**
	 * 根据transctionId和类型type，解析到要执行的action。
	 * 如果自己要执行的action存在于transction配置中，使用AbstractApplicationObjectTemplate的基于ApplicationObject的实现。
	 * 如果自己要执行的action只是模板定义的action，在transction配置中没有重写，可以使用基于模板的实现。
	 * @param transctionId
	 * @param type
	 */
	public Action resolveAction(String transctionId, Class type) {
		// The merged map holds the template's actions overlaid by the transaction's own; see
		// TransUtil.getActionsByTransactionId.
		Map actions = getActionsByTransactionId(transctionId);
		for (Iterator it = actions.keySet().iterator(); it.hasNext();) {
			Action action = (Action) actions.get(it.next());
			// The first match in map iteration order wins, and isInstance means subclasses and
			// implementors of type also match.
			if(type.isInstance(action)){
				return action;
			}
		}
		
		// No action in the merged map is an instance of the requested type.
		return null;
	}

	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;

	}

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

	/**
	 * Both id resolvers return the value set by setDatabaseId, which stays null until that call.
	 */
	public String getSqlExecutorId() {
		return DB_ID;
	}

	public String getSqlMapId() {
		return DB_ID;
	}

}
