package com.melvitix.pe.common.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 扩展<code>BasicDataSource</code>,增加设置连接时可配置属性.
 *
 * 
 */
public class BasicDataSource extends org.apache.commons.dbcp.BasicDataSource {

	private Properties connectionProperties;

	public BasicDataSource() {
	}

	/**
	 * set connection properties.
	 * @param props the connection properties of this data source
	 * <p>The properties usually could be "user"="password" ,and many others.
	 * @spring.property
	 */
	public void setConnectionProperties(Properties props) {
		// A null argument leaves any connection properties already added unchanged.
		if (props == null)
			return;
		Set keys = props.entrySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			// Each entry is added to the dbcp properties. Keys and values must be Strings or the
			// cast throws.
			addConnectionProperty((String) entry.getKey(), (String) entry.getValue());
		}

	}
}
