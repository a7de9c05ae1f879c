/*
 * Holds configuration shared by all templates: a chain, a template-level actions map, a setting
 * map, a transaction template, a services map and a database id. Action lookup layers the
 * transaction config's actions over the template's, id by id. The single dbId serves as the
 * transaction template id here and as the SQL map and executor ids in subclasses, so one id
 * selects every database resource.
 */
package com.melvitix.pe.template;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.chain.Chain;
import com.melvitix.pe.config.support.ServicesAware;
import com.melvitix.pe.config.support.TransactionTemplateAware;
import com.melvitix.pe.config.support.TransactionTemplateIdResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.Service;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 定义模板的基类。
 */
public abstract class AbstractTemplate implements Template,
		TransactionTemplateAware, TransactionTemplateIdResolver, ServicesAware {

	private Chain chain;

	private Map actions;

	private Map setting;

	protected Log log = LogFactory.getLog(this.getClass());

	private TransactionTemplate transactionTemplate;

	/**
	 * Null until setDatabaseId is called; subclasses read it directly as their resolver id.
	 */
	protected String dbId = null;

	private Map services;

	/**
	 * {@inheritDoc}
	 */
	public Chain getChain() {
		return chain;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setChain(Chain chain) {
		this.chain = chain;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActions(Map map) {
		this.actions = map;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getActions() {
		return actions;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getSetting() {
		return setting;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSetting(Map map) {
		this.setting = map;
	}

	/**
	 * Checks the transaction config's actions first and falls back to the template's map when the
	 * id is absent or maps to null; for example with config {a} and template {a, b}, "a" comes
	 * from the config and "b" from the template.
	 */
	protected Action getAction(String id, Context context) {
		Map tcActions = context.getTransactionConfig().getActions();
		if (tcActions == null) {
			Object action = getActions().get(id);
			return (Action) action;
		} else {
			Object action = tcActions.get(id);
			if (action == null) {
				action = getActions().get(id);
			}
			return (Action) action;
		}
	}

	/**
	 * 得到事务模板。
	 * 
	 * @return 事务模板
	 */
	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public void setTransactionTemplate(TransactionTemplate template) {
		this.transactionTemplate = template;
	}

	public void setDatabaseId(String id) {
		this.dbId = id;
	}

	public String getTransactionTemplateId() {
		return dbId;
	}

	public void setServices(Map services) {
		this.services = services;
	}

	/**
	 * Requires setServices to have been called; an id missing from the map yields null.
	 */
	public Service getService(String serviceId) {
		return (Service) services.get(serviceId);
	}
}
