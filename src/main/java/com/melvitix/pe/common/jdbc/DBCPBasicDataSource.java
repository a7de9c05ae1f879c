/*
 * Extends the DBCP BasicDataSource so its pool can report figures through MonitorService. start()
 * warms the pool by borrowing and returning one connection. getMonitorData reads live counts and
 * settings from the pool under the names listed in monitorEntries. The scope and entry names
 * become display text through the Spring ApplicationContext, which must be set before getScopeName
 * or getPropname is called.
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

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/***
 * 扩展数据持久层DBCP连接池配置类
 */
public class DBCPBasicDataSource  extends BasicDataSource  implements MonitorService,ApplicationContextAware {
   /**
    * Type labels for the MonitorEntry definitions below, naming the boxed type each monitored
    * value has.
    */
   private static final String LONG = "Long";
private static final String INTEGER = "Integer";
private static final Log logger = LogFactory.getLog(DBCPBasicDataSource.class);

    private ApplicationContext applicationContext;
    /**
     * Default scope, also used as the message key and fallback text in getScopeName.
     */
    private String scope ="JDBCConnectionPool";
    
    
  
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
	 * Nine entries, one per key filled by getMonitorData, each typed Integer or Long to match the
	 * getter behind it.
	 */
	private MonitorEntry[] monitorEntries = {
            new MonitorEntry("ActiveConnections", INTEGER),
            new MonitorEntry("IdleConnections", INTEGER),
            new MonitorEntry("InitialSize", INTEGER),
            new MonitorEntry("MaxActive", INTEGER),
            new MonitorEntry("MinIdle", INTEGER),
            new MonitorEntry("MaxIdle", INTEGER),
            new MonitorEntry("MaxWait", LONG),
            new MonitorEntry("MinEvictableIdleTimeMillis", LONG),
            new MonitorEntry("MaxOpenPreparedStatements", INTEGER),            
    };

    /**
     * Opens and closes one connection so that the pool gets initialized.
     */
    public void start() {
        Connection c = null;
        try {
            // Borrowing a connection makes BasicDataSource create its pool on first use; any
            // failure is only logged, so start() never throws.
            c = getConnection();
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
        } finally {
            if (c != null) {
                try {
                    // Closing a pooled connection returns it to the pool instead of dropping the
                    // physical link.
                    c.close();
                } catch (SQLException e) {
                    if (logger.isErrorEnabled()) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Sets the connection properties.
     *
     * @param connectionProperties the connectionProperties to set
     */
    public void setConnectionProperties(Properties connectionProperties) {
        // A null argument is ignored; otherwise entries are added on top of earlier ones, a
        // repeated key takes the latest value, and keys and values must be Strings or the casts
        // throw ClassCastException.
        if (connectionProperties == null) return;
        Iterator it = connectionProperties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            addConnectionProperty((String)entry.getKey(), (String)entry.getValue());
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
		
		// The scope is both message key and default text, so with no message defined for
		// JDBCConnectionPool this returns JDBCConnectionPool.
		return getApplicationContext().getMessage(getScope(), null,getScope(), locale);
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getPropname(java.lang.String, java.util.Locale)
	 */
	public String getPropname(String name, Locale locale) {
		
		return getApplicationContext().getMessage(name, null, name, locale);
	}

	/**
	 * @see com.melvitix.pe.dynamic.core.monitor.MonitorService#getMonitorData()
	 */
	public Map getMonitorData() {
		// A new map is built on each call, so it is a snapshot; int and long getters are autoboxed
		// into Integer and Long.
		Map map = new HashMap();
		map.put("ActiveConnections",getNumActive());
		map.put("IdleConnections",getNumIdle());
		map.put("InitialSize",getInitialSize());
		map.put("MaxActive",getMaxActive());
		map.put("MaxIdle",getMaxIdle());
		map.put("MaxOpenPreparedStatements",getMaxOpenPreparedStatements());
		map.put("MinIdle",getMinIdle());
		map.put("MaxWait",getMaxWait());
		map.put("MinEvictableIdleTimeMillis",getMinEvictableIdleTimeMillis());
		return map;
	}
	
}
