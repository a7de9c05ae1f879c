package com.melvitix.pe.dynamic.core.monitor;

/**
 * One value a MonitorService reports: its name, the key of getMonitorData(), and its type
 * ("Integer", "Long" or "String").
 */
public class MonitorEntry {

	private String name;
	private String type;

	public MonitorEntry(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
