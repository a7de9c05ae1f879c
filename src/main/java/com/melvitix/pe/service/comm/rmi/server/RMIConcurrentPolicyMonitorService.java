/*
 * Exposes the counters of an injected RMIConcurrentPolicy to the monitoring framework. It has
 * three parts: a fixed list of entry names and types, localized labels looked up as messages in
 * the Spring application context, and a map of current values under the same names. The policy
 * must be set before getMonitorData is called.
 */
package com.melvitix.pe.service.comm.rmi.server;

import com.melvitix.pe.dynamic.core.monitor.MonitorEntry;
import com.melvitix.pe.dynamic.core.monitor.MonitorService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.support.ApplicationObjectSupport;

public class RMIConcurrentPolicyMonitorService extends ApplicationObjectSupport implements
    MonitorService {

  /**
   * Each name here must match a key put into the map by getMonitorData, and the type string must
   * match the boxed type stored there.
   */
  private MonitorEntry[] monitorEntries = new MonitorEntry[] {
      new MonitorEntry("AcquireCount", "Long"), new MonitorEntry("FreeCount", "Long"),
      new MonitorEntry("BusyCount", "Long"), new MonitorEntry("UsingCount", "Integer"),
      new MonitorEntry("TotalDelayTime", "Long"), new MonitorEntry("AverageProcessTime", "Long"),
      new MonitorEntry("MaxConcurrentRequest", "Integer"), };

  private RMIConcurrentPolicy rmiConcurrentPolicy;

  public void setRmiConcurrentPolicy(RMIConcurrentPolicy rmiConcurrentPolicy) {
    this.rmiConcurrentPolicy = rmiConcurrentPolicy;
  }

  public String getScope() {
    return "RMIConcurrentPolicy";
  }

  public MonitorEntry[] getMonitorEntries() {
    return this.monitorEntries;
  }

  public String getScopeName(Locale locale) {

    // The scope string is both the message key and the default, so a missing translation shows the
    // raw key.
    return getApplicationContext().getMessage(getScope(), null, getScope(), locale);
  }

  public String getPropname(String name, Locale locale) {

    return getApplicationContext().getMessage(name, null, name, locale);
  }

  public Map getMonitorData() {

    Map map = new HashMap();

    map.put("AcquireCount", new Long(rmiConcurrentPolicy.getAcquireCount()));
    map.put("FreeCount", new Long(rmiConcurrentPolicy.getFreeCount()));
    map.put("BusyCount", new Long(rmiConcurrentPolicy.getBusyCount()));
    map.put("TotalDelayTime", new Long(rmiConcurrentPolicy.getTotalDelayTime()));
    // The average is the integer quotient of total delay by acquire count, or 0 when nothing has
    // been acquired. For example, 2500 ms over 10 acquires gives 250. Each getter is read
    // separately, so the values need not come from one instant.
    map.put("AverageProcessTime",
        new Long(
            rmiConcurrentPolicy.getAcquireCount() == 0 ? 0 : (rmiConcurrentPolicy
                .getTotalDelayTime() / rmiConcurrentPolicy.getAcquireCount())));
    map.put("UsingCount", new Integer(rmiConcurrentPolicy.getUsingCount()));
    map.put("MaxConcurrentRequest", new Integer(rmiConcurrentPolicy.getMaxConcurrentRequest()));
    return map;
  }
}
