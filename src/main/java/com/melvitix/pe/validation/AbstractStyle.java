/*
 * Base for styles holding two maps: setting, the default validator attributes that
 * StyleValidationCommand merges under inline attributes, and messages, the message keys looked up
 * by validator short name.
 */
package com.melvitix.pe.validation;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStyle implements Style {
	private Map setting;
	private Map messages;

	protected Log logger = LogFactory.getLog(getClass());

	public Map getSetting() {
		return setting;
	}

	public void setSetting(Map setting) {
		this.setting = setting;
	}

	public Map getMessages() {
		return messages;
	}

	public void setMessages(Map messages) {
		this.messages = messages;
	}
}
