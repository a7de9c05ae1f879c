/*
 * Spring bean post-processor that hands data-access helpers to beans before they are initialized,
 * with one block per marker interface: SqlProcessorAware, SqlExecutorAware, SqlMapAware,
 * HibernateAware and TransactionTemplateAware. Each block first logs an error if its default
 * helper is unset, then injects a helper. For the last four, a bean that also implements the
 * matching IdResolver can name an alternative helper held in a map keyed by id. The default
 * helpers and the id maps come in through the setters, so they must be wired before beans are
 * created. A bean that implements several markers receives each matching helper.
 */
package com.melvitix.pe.config.support;

import com.melvitix.pe.common.jdbc.SqlProcessor;
import com.melvitix.pe.service.jdbc.SqlExecutor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.orm.hibernate3.HibernateOperations;
import org.springframework.orm.ibatis.SqlMapClientOperations;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcAccessAwareProcessor implements BeanPostProcessor {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Default helpers, one per marker interface, given to beans that name no id.
	 */
	private SqlProcessor sqlProcessor;

	private SqlExecutor sqlExecutor;

	private SqlMapClientOperations sqlMap;

	private HibernateOperations hibernate;

	private TransactionTemplate transactionTemplate;

	/**
	 * Named alternatives, keyed by the id a resolver bean returns. An id that is missing from its
	 * map yields a null helper. The map must be set if any bean returns a non-null id.
	 */
	private Map sqlExecutors;

	private Map sqlMaps;

	private Map jdos;

	private Map hibernates;

	private Map transactionTemplates;

	public Object postProcessBeforeInitialization(Object bean, String name)
			throws BeansException {
		// The SqlProcessor has no id resolver, so every SqlProcessorAware bean gets the single
		// default.
		if (bean instanceof SqlProcessorAware) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Invoking setSqlProcessorAware on SqlProcessorAware bean '"
								+ name + "'");
			}
			// A missing default is only logged, not thrown, so the bean still receives null and
			// startup continues.
			if(sqlProcessor==null)
				logger.error(name+"'s sqlProcessor is null,pls set it correctly");
			((SqlProcessorAware) bean).setSqlProcessor(sqlProcessor);
		}
		if (bean instanceof SqlExecutorAware) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Invoking setSqlExecutorAware on SqlExecutorAware bean '"
								+ name + "'");
			}
			if(sqlExecutor==null)
				logger.error(name+"'s sqlExecutor is null,pls set it correctly");
			// A resolver bean that returns a null id gets the default. For example, a bean that
			// returns the id "report" gets sqlExecutors.get("report") instead.
			if (bean instanceof SqlExecutorIdResolver) {
				String id = ((SqlExecutorIdResolver) bean).getSqlExecutorId();
				if (id == null) {
					((SqlExecutorAware) bean).setSqlExecutor(sqlExecutor);
				} else {
					((SqlExecutorAware) bean)
							.setSqlExecutor((SqlExecutor) sqlExecutors.get(id));
				}
			} else {
				((SqlExecutorAware) bean).setSqlExecutor(sqlExecutor);
			}
		}

		if (bean instanceof SqlMapAware) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Invoking setSqlMapAware on SqlMapAware bean '"
								+ name + "'");
			}
			if(sqlMap==null)
				logger.error(name+"'s sqlMap is null,pls set it correctly");
			// Same selection as for executors, with sqlMaps as the lookup.
			if (bean instanceof SqlMapIdResolver) {
				String id = ((SqlMapIdResolver) bean).getSqlMapId();
				if (id == null) {
					((SqlMapAware) bean).setSqlMap(sqlMap);
				} else {
					((SqlMapAware) bean)
							.setSqlMap((SqlMapClientOperations) sqlMaps.get(id));
				}
			} else {
				((SqlMapAware) bean).setSqlMap(sqlMap);
			}

		}

		if (bean instanceof HibernateAware) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Invoking setHibernateAware on HibernateAware bean '"
								+ name + "'");
			}
			if(hibernate==null)
				logger.error(name+"'s hibernate is null,pls set it correctly");
			// Same selection, with hibernates as the lookup.
			if (bean instanceof HibernateIdResolver) {
				String id = ((HibernateIdResolver) bean).getHibernateId();
				if (id == null) {
					((HibernateAware) bean).setHibernate(hibernate);
				} else {
					((HibernateAware) bean)
							.setHibernate((HibernateOperations) hibernates
									.get(id));
				}
			} else {
				((HibernateAware) bean).setHibernate(hibernate);
			}
		}
		if (bean instanceof TransactionTemplateAware) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Invoking setTransactionTemplateAware on TransactionTemplateAware bean '"
								+ name + "'");
			}
			if(transactionTemplate==null)
				logger.error(name+"'s transactionTemplate is null,pls set it correctly");
			// Same selection, with transactionTemplates as the lookup.
			if (bean instanceof TransactionTemplateIdResolver) {
				String id = ((TransactionTemplateIdResolver) bean)
						.getTransactionTemplateId();
				if (id == null) {
					((TransactionTemplateAware) bean)
							.setTransactionTemplate(transactionTemplate);
				} else {
					((TransactionTemplateAware) bean)
							.setTransactionTemplate((TransactionTemplate) transactionTemplates
									.get(id));
				}
			} else {
				((TransactionTemplateAware) bean)
						.setTransactionTemplate(transactionTemplate);
			}
		}
		// Returns the same bean instance, so no wrapper replaces it.
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String Id) {
		return bean;
	}

	public SqlProcessor getSqlProcessor() {
		return sqlProcessor;
	}

	public void setSqlProcessor(SqlProcessor sqlProcessor) {
		this.sqlProcessor = sqlProcessor;
	}

	public SqlExecutor getSqlExecutor() {
		return sqlExecutor;
	}

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	public SqlMapClientOperations getSqlMap() {
		return sqlMap;
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	public HibernateOperations getHibernate() {
		return hibernate;
	}

	public void setHibernate(HibernateOperations hibernate) {
		this.hibernate = hibernate;
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public Map getHibernates() {
		return hibernates;
	}

	public Map getSqlExecutors() {
		return sqlExecutors;
	}

	public Map getSqlMaps() {
		return sqlMaps;
	}

	public Map getTransactionTemplates() {
		return transactionTemplates;
	}

	public void setHibernates(Map hibernates) {
		this.hibernates = hibernates;
	}

	public void setSqlExecutors(Map sqlExecutors) {
		this.sqlExecutors = sqlExecutors;
	}

	public void setSqlMaps(Map sqlMaps) {
		this.sqlMaps = sqlMaps;
	}

	public void setTransactionTemplates(Map transactionTemplates) {
		this.transactionTemplates = transactionTemplates;
	}

	public Map getJdos() {
		return jdos;
	}

	public void setJdos(Map jdos) {
		this.jdos = jdos;
	}
}
