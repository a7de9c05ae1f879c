/*
 * Declares a Spring-context-aware bean holding a Template, a rules list and maps of actions,
 * fields, setting and channels, each with a getter and setter; TransactionDelegateServiceImpl
 * gathers every bean of this type from its application context.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.template.Template;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public interface TransactionConfig extends ApplicationContextAware {

    public ApplicationContext getApplicationContext();

    public void setTemplate(Template template);

    public Template getTemplate();

	public void setActions(Map actions);
	public Map getActions();

	public void setFields(Map fields);
    public Map getFields();

    public void setRules(List rules);
    public List getRules();

    public void setSetting(Map setting);
    public Map getSetting();

    public void setChannels(Map channels);
    public Map getChannels();
}
