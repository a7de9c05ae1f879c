/*
 * Collects transaction configurations from Spring: the container injects the application context,
 * then afterPropertiesSet asks it for every bean implementing TransactionConfig. It keeps the
 * resulting map, keyed by bean name, for getTransactionConfigs. Before that callback runs, the map
 * is null.
 */
package com.melvitix.pe.core;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class TransactionDelegateServiceImpl 
	implements ApplicationContextAware, TransactionDelegateService, InitializingBean {

	private ApplicationContext applicationContext;
	
	private BundleContext bundleContext;

	private Map<String, TransactionConfig> transactionConfigs;
	
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}
	
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public Map getTransactionConfigs() {
		return this.transactionConfigs;
	}

	/**
	 * Depends on setApplicationContext having run first, which Spring does for Aware beans before
	 * this initialization callback.
	 */
	public void afterPropertiesSet() throws Exception {
		this.transactionConfigs 
			= applicationContext.getBeansOfType(TransactionConfig.class);		
	}

}
