/*
 * Stores each configuration part in a field with no copying, checks or defaults, so every getter
 * returns exactly the object last passed in, or null before any setter runs. Changing a returned
 * map or list therefore changes this configuration too.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.template.Template;

import java.util.List;
import java.util.Map;

public class TransactionConfigImpl implements
        TransactionConfig {
	
	 private Template template;

    private Map actions;

    private Map fields;

    private List rules;

    private Map setting;

    private Map channels;

	public void setTemplate(Template template) {
		this.template=template;
		
	}

    public Template getTemplate() {
       return template;
    }

    public void setActions(Map actions) {
        this.actions = actions;

    }

    public Map getActions() {
        return actions;
    }

    public void setFields(Map fields) {
        this.fields = fields;

    }

    public Map getFields() {
       return fields;
    }

    public void setRules(List rules) {
        this.rules = rules;

    }

    public List getRules() {
       return rules;
    }

    public void setSetting(Map setting) {
        this.setting = setting;

    }

    public Map getSetting() {
        return setting;
    }


    public void setChannels(Map channels) {
        this.channels = channels;

    }

    public Map getChannels() {
        return channels;
    }
}
