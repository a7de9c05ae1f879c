/*
 * Spring bean post-processor that, before each bean is initialized, injects the configured
 * validators map into ValidatorsAware beans and the services map into ServicesAware beans. A bean
 * that implements both interfaces gets both maps. Each map is passed exactly as it was set, so it
 * is null if its setter was never called.
 */
package com.melvitix.pe.config.support;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class GeneralAwareProcessor implements BeanPostProcessor {
	protected final Log logger = LogFactory.getLog(getClass());
	
	private Map validators;
	private Map services;
	
	public Object postProcessBeforeInitialization(Object bean, String name)
			throws BeansException {
		
		if (bean instanceof ValidatorsAware) {
			if (logger.isDebugEnabled()) {
				logger.debug("Invoking setValidators on ValidatesAware bean '"
						+ name + "'");
			}
			((ValidatorsAware) bean).setValidators(validators);
		}
		if (bean instanceof ServicesAware) {
			if (logger.isDebugEnabled()) {
				logger.debug("Invoking setServices on ServicesAware bean '"
						+ name + "'");
			}
			((ServicesAware) bean).setServices(services);
		}
		return bean;
	}

	/**
	 * Does nothing after initialization and returns the same bean, so the container keeps the
	 * original instance.
	 */
	public Object postProcessAfterInitialization(Object bean, String name) {
		return bean;
	}
	
	
	public void setValidators(Map validators) {
		this.validators = validators;
	}

	public void setServices(Map services) {
		this.services = services;
	}
	public Map getServices() {
		return services;
	}
}
