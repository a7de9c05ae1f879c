/*
 * A plain holder for one transaction's configuration: the Spring ApplicationContext, template,
 * actions, fields, rules, setting and channels. Every setter stores the reference as given and
 * every getter returns it, with no copying, checks or defaults. Unset values therefore come back
 * null, and callers share the same map and list instances.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.template.Template;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class TransactionConfigImpl implements TransactionConfig
{
    private ApplicationContext applicationContext;

	private Template template;

	/**
	 * The collections are raw types, so their entry types go unchecked here, and readers cast what
	 * they take out.
	 */
	private Map actions;

	private Map fields;

	private List rules;

	private Map setting;
	
	private Map channels;

	@Override
	public ApplicationContext getApplicationContext()
	{
		return applicationContext;
	}
	public void setApplicationContext(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
	}
	@Override
	public void setTemplate(Template template)
	{
		this.template = template;
	}

	@Override
	public Template getTemplate()
	{
		return template;
	}

	@Override
	public void setActions(Map actions)
	{
		this.actions = actions;
	}

	/**
	 * @return Returns the actions.
	 */
	@Override
	public Map getActions()
	{
		return actions;
	}

	@Override
	public void setFields(Map fields)
	{
		this.fields = fields;
	}

	/**
	 * @return Returns the fields.
	 */
	@Override
	public Map getFields()
	{
		return fields;
	}

	@Override
	public void setRules(List rules)
	{
		this.rules = rules;
	}

	/**
	 * @return Returns the rules.
	 */
	@Override
	public List getRules()
	{
		return rules;
	}

	@Override
	public void setSetting(Map setting)
	{
		this.setting = setting;
	}

	@Override
	public Map getSetting()
	{
		return setting;
	}
	
	@Override
	public void setChannels(Map channels)
	{
		this.channels = channels;
	}
	
	@Override
	public Map getChannels()
	{
		return channels;
	}
	
}
