/*
 * Describes a monitoring source: its scope, locale-specific names for the scope and its
 * properties, its entries and a data map.
 */
package com.melvitix.pe.dynamic.core.monitor;

import java.util.Locale;
import java.util.Map;

public interface MonitorService {
	
	public String getScope();
				
	public String getScopeName(Locale locale);
		
	public String getPropname(String propname, Locale locale);
		
	public MonitorEntry[] getMonitorEntries();
		
	public Map getMonitorData();

}
