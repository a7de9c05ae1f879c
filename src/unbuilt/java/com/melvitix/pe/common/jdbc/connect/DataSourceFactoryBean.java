/*
 * Spring factory bean that, once its properties are set, looks up a DataSource in JNDI using the
 * configured initial context factory, the optional provider URL and the JNDI name. It then exposes
 * that single instance to the container. afterPropertiesSet must run before getObject or
 * getObjectType return anything but null.
 */
package com.melvitix.pe.common.jdbc.connect;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * get data source contained in application server.
 * 
 * 
 */
public class DataSourceFactoryBean implements FactoryBean, InitializingBean {

	private String jndiName;
	private String initialContextFactory;
	private String providerUrl;
	private DataSource dataSource;
	protected Log logger = LogFactory.getLog(getClass());

	public DataSourceFactoryBean() {
	}

	/**
	 * @see org.springframework.beans.factory.FactoryBean#getObject()
	 */
	public Object getObject() throws Exception {
		return dataSource;
	}

	/**
	 * @see org.springframework.beans.factory.FactoryBean#getObjectType()
	 */
	public Class getObjectType() {
		// Reports null until the lookup has succeeded, so the type is only known after
		// afterPropertiesSet.
		return (dataSource != null ? dataSource.getClass() : null);
	}

	/**
	 * @see org.springframework.beans.factory.FactoryBean#isSingleton()
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Any lookup failure is logged and rethrown, so startup fails instead of leaving dataSource
	 * null.
	 */
	public void afterPropertiesSet() throws Exception {
		// look up for jndi
		try {
			Properties props = new Properties();

			// The factory class is always put into the environment. Properties rejects a null
			// value, so leaving it unset makes this put throw and startup fail.
			props.put(Context.INITIAL_CONTEXT_FACTORY, this.getINITIAL_CONTEXT_FACTORY());

			// The provider URL is optional and is left out of the environment when it is not set.
			if (this.getProviderURL() != null) {
				props.put(Context.PROVIDER_URL, this.getProviderURL());
			}

			Context ctx = new InitialContext(props);
			try {
				// The cast throws if the bound object is not a DataSource, and that is logged and
				// rethrown like any other lookup failure.
				dataSource = (DataSource) ctx.lookup(this.getJndiName());
			} finally {
				// The naming context is closed whether or not the lookup succeeded.
				ctx.close();
			}

		} catch (Exception ex) {
			logger.error("Naming service exception ", ex);
			throw ex;
		}

	}

	public String getINITIAL_CONTEXT_FACTORY() {
		return initialContextFactory;
	}

	public String getJndiName() {
		return jndiName;
	}

	public String getProviderURL() {
		return providerUrl;
	}

	/**
	 * @spring.property
	 */
	public void setINITIAL_CONTEXT_FACTORY(String INITIAL_CONTEXT_FACTORY) {
		this.initialContextFactory = INITIAL_CONTEXT_FACTORY;
	}

	/**
	 * set jndi name
	 * @spring.property
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void setProviderURL(String providerURL) {
		this.providerUrl = providerURL;
	}
}
