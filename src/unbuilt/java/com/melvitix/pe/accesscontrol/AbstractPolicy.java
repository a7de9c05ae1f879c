/*
 * Base policy that stores the settings map for subclasses and gives each instance a logger named
 * after its runtime class.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPolicy implements Policy {
	private Map setting;

	protected Log logger = LogFactory.getLog(getClass());

	public Map getSetting() {
		return setting;
	}

	public void setSetting(Map setting) {
		this.setting = setting;
	}
}
