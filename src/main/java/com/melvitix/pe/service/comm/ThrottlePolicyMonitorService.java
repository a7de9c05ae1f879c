/*
 * Exposes a ThrottlePolicy's counters to the monitoring layer as a map of named values.
 * getMonitorEntries lists the names and types, and display names come from the application
 * context's messages. The policy must be set through setRmiConcurrentPolicy before getMonitorData
 * is called.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.dynamic.core.monitor.MonitorEntry;
import com.melvitix.pe.dynamic.core.monitor.MonitorService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.support.ApplicationObjectSupport;

public class ThrottlePolicyMonitorService extends ApplicationObjectSupport implements
		MonitorService {

	public void setRmiConcurrentPolicy(ThrottlePolicy throttlePolicy) {
		this.throttlePolicy = throttlePolicy;
	}

	private MonitorEntry[] monitorEntries = { new MonitorEntry("AcquireCount", "Long"),
			new MonitorEntry("FreeCount", "Long"), new MonitorEntry("BusyCount", "Long"),
			new MonitorEntry("UsingCount", "Integer"), new MonitorEntry("TotalDelayTime", "Long"),
			new MonitorEntry("AverageProcessTime", "Long"),
			new MonitorEntry("MaxConcurrentRequest", "Integer") };

	private ThrottlePolicy throttlePolicy;

	public String getScope() {
		return "RMIConcurrentPolicy";
	}

	public MonitorEntry[] getMonitorEntries() {
		return monitorEntries;
	}

	public String getScopeName(Locale locale) {

		// The scope key doubles as the default text when no message is defined for it.
		return getApplicationContext().getMessage(getScope(), null, getScope(), locale);
	}

	public String getPropname(String name, Locale locale) {
		return getApplicationContext().getMessage(name, null, name, locale);
	}

	public Map getMonitorData() {
		Map map = new HashMap();
		map.put("AcquireCount", new Long(throttlePolicy.getAcquireCount()));
		map.put("FreeCount", new Long(throttlePolicy.getFreeCount()));
		map.put("BusyCount", new Long(throttlePolicy.getBusyCount()));
		map.put("TotalDelayTime", new Long(throttlePolicy.getTotalDelayTime()));
		// Whole-number average of held time per acquire, truncated: 1000 ms over 3 acquires gives
		// 333, and zero acquires give 0 instead of dividing by zero. Acquires still in use raise
		// the count but add no time until freed, and the getters are read one after another, not
		// as one snapshot.
		map.put("AverageProcessTime",
				new Long(throttlePolicy.getAcquireCount() == 0 ? 0 : throttlePolicy
						.getTotalDelayTime()
						/ throttlePolicy.getAcquireCount()));
		map.put("UsingCount", new Integer(throttlePolicy.getUsingCount()));
		map.put("MaxConcurrentRequest", new Integer(throttlePolicy.getMaxConcurrentRequest()));
		return map;
	}

}
