/*
 * Turns the commons-dbcp connection pool into a monitored service by exposing its live connection
 * counts and its settings through MonitorService. Spring supplies the ApplicationContext, which
 * getScopeName and getPropname use to translate the scope and entry names into the caller's
 * locale. The names in monitorEntries are the same keys that getMonitorData fills, so a monitor
 * can pair each declared entry with its value. start opens and closes one connection so the pool
 * is built up front instead of on first use.
 */
package com.melvitix.pe.common.jdbc;

import com.melvitix.pe.dynamic.core.monitor.MonitorEntry;
import com.melvitix.pe.dynamic.core.monitor.MonitorService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BasicDataSource extends
		org.apache.commons.dbcp.BasicDataSource implements MonitorService,
		ApplicationContextAware {

	private ApplicationContext applicationContext;
	/**
	 * Used both as the scope id and as the message key for getScopeName, so it doubles as the
	 * fallback display name when no message is defined.
	 */
	private String scope = "JDBCConnectionPool";

	public void setScope(String scope) {
		this.scope = scope;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Each name here must match a key put by getMonitorData, and the type string must match the
	 * boxed class used there (Integer or Long).
	 */
	private MonitorEntry[] monitorEntries = new MonitorEntry[] {
			new MonitorEntry("ActiveConnections", "Integer"),
			new MonitorEntry("IdleConnections", "Integer"),
			new MonitorEntry("InitialSize", "Integer"),
			new MonitorEntry("MaxActive", "Integer"),
			new MonitorEntry("MinIdle", "Integer"),
			new MonitorEntry("MaxIdle", "Integer"),
			new MonitorEntry("MaxWait", "Long"),
			new MonitorEntry("MinEvictableIdleTimeMillis", "Long"),
			new MonitorEntry("MaxOpenPreparedStatements", "Integer") };

	private Properties connectionProperties;

	/**
	 * after start will test that the pool is ready to work.
	 */
	public void start() {
		Connection connection = null;
		try {
			// commons-dbcp creates its pool lazily on the first getConnection, so this call is
			// what builds it and checks that the database is reachable.
			connection = getConnection();
		} catch (SQLException e) {
			// A failure is only printed; start never throws, so a broken pool shows up later when
			// callers ask for connections.
			e.printStackTrace();
		} finally {
			if (connection != null)
				try {
					// Closing a pooled connection returns it to the pool; without this the test
					// connection would stay counted as active.
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Adds every entry of the given properties as a connection property;
	 * a null properties object is ignored.
	 * 
	 * @param properties
	 *            the connection properties, may be null
	 */
	public void setConnectionProperties(Properties properties) {
		if (properties == null) {
			return;
		}
		// Keys and values must be Strings, since each one is cast before addConnectionProperty;
		// any other type fails with ClassCastException.
		Iterator it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			addConnectionProperty((String) entry.getKey(),
					(String) entry.getValue());
		}
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getScope()
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getMonitorEntries()
	 */
	public MonitorEntry[] getMonitorEntries() {
		return monitorEntries;
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getScopeName(java.util.Locale)
	 */
	public String getScopeName(Locale locale) {
		// The scope doubles as the default message, so a missing translation yields the raw scope;
		// setApplicationContext must have run first, or getApplicationContext returns null here.
		return getApplicationContext().getMessage(getScope(), null, getScope(),
				locale);
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getPropname(java.lang.String,
	 *      java.util.Locale)
	 */
	public String getPropname(String name, Locale locale) {
		return getApplicationContext().getMessage(name, null, name, locale);
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getMonitorData()
	 */
	public Map getMonitorData() {
		Map map = new HashMap();
		// Only these first two values change as the pool is used; the other entries report
		// configured limits.
		map.put("ActiveConnections", new Integer(getNumActive()));
		map.put("IdleConnections", new Integer(getNumIdle()));
		map.put("InitialSize", new Integer(getInitialSize()));
		map.put("MaxActive", new Integer(getMaxActive()));
		map.put("MaxIdle", new Integer(getMaxIdle()));
		map
				.put("MaxOpenPreparedStatements", new Integer(
						getMaxOpenPreparedStatements()));
		map.put("MinIdle", new Integer(getMinIdle()));
		map.put("MaxWait", new Long(getMaxWait()));
		map.put("MinEvictableIdleTimeMillis", new Long(
				getMinEvictableIdleTimeMillis()));
		return map;
	}

}
