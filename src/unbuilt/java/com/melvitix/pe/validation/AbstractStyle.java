/*
 * Base for Style implementations that holds a settings map and a messages map, both set by setter,
 * plus a logger named after the concrete subclass.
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
