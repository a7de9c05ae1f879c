/*
 * Holds the configuration shared by templates: chain, template-level action map, settings map,
 * transaction template, database id and a map of named services, each set from outside through
 * setters. getAction resolves an action name by looking first in the current transaction's action
 * map and then falling back to the template's own map. The id set by setDatabaseId also serves as
 * the id used to pick the transaction template.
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

public abstract class AbstractTemplate implements Template,
		TransactionTemplateAware, TransactionTemplateIdResolver,ServicesAware {

	private Chain chain;

	private Map actions;
	
	private Map setting;

	protected Log log = LogFactory.getLog(this.getClass());

	private TransactionTemplate transactionTemplate;

	/**
	 * Stays null until setDatabaseId is called; subclasses return it as their executor, SQL map
	 * and transaction-template id.
	 */
	protected String DB_ID = null;

	private Map services;
	
	
	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#getChain()
	 */
	public Chain getChain() {
		return chain;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#setChain(com.melvitix.pe.chain.Chain)
	 */
	public void setChain(Chain chain) {
		this.chain = chain;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#setActions(java.util.Map)
	 */
	public void setActions(Map actions) {
		this.actions = actions;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#getActions()
	 */
	public Map getActions() {
		return actions;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#getSetting()
	 */
	public Map getSetting() {
		return setting;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.template.Template#setSetting(java.util.Map)
	 */
	public void setSetting(Map setting) {
		this.setting = setting;
	}

	/**
	 * Transaction entries win over template entries with the same key: for example, "save" in both
	 * maps returns the transaction's action, "save" only in the template returns the template's,
	 * and a key in neither map returns null.
	 */
	protected Action getAction(String key, Context context) {
		Map m1 = context.getTransactionConfig().getActions();
		if (m1 == null) {
			return (Action) getActions().get(key);
		}
		Object obj = m1.get(key);
		if (obj == null) {
			obj = getActions().get(key);
		}

		return (Action) obj;
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;

	}

	public void setDatabaseId(String id) {
		this.DB_ID = id;
	}

	public String getTransactionTemplateId() {
		return DB_ID;
	}

	public void setServices(Map services) {
		this.services=services;
	}
	
	/**
	 * Looks the name up in the map given to setServices and casts the result to Service.
	 */
	public Service getService(String name){
		return (Service)services.get(name);
	}
}
