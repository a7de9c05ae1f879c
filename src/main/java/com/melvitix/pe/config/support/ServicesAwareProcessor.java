/*
 * Spring bean post-processor that, before initialization, gives the configured services map to
 * every ServicesAware bean and returns each bean unchanged. Other beans pass through untouched.
 */
package com.melvitix.pe.config.support;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class ServicesAwareProcessor implements BeanPostProcessor {
	protected final Log logger = LogFactory.getLog(getClass());
	private Map services;
	
	
	public Object postProcessBeforeInitialization(Object bean, String name)
			throws BeansException {
		
		// The map is passed exactly as set, so it is null until setServices is called.
		if (bean instanceof ServicesAware) {
			if (logger.isDebugEnabled()) {
				logger.debug("Invoking setServices on ServicesAware bean '"
						+ name + "'");
			}
			((ServicesAware) bean).setServices(services);
		}
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String name) {
		return bean;
	}
	
	public void setServices(Map services) {
		this.services = services;
	}
	public Map getServices() {
		return services;
	}
}
