/*
 * Serves WSDL definitions straight from the Spring application context instead of keeping its own
 * store. A single lookup checks the bean by name and type, and the listing gathers every
 * WsdlDefinition bean into a read-only copy.
 */
package com.melvitix.pe.channel.ws.extend.wsdlregister;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * 默认的wsdl定义代理
 */
public class DefaultWsdlDefinitionAgent implements WsdlDefinitionAgent,
		ApplicationContextAware, InitializingBean {

	/**
	 * Spring sets this through setApplicationContext, and both lookups dereference it.
	 */
	private ApplicationContext context;
	
	/**
	 * 获取指定的WSDL文档
	 */
	@Override
	public WsdlDefinition getWsdlDefinition(String name) {
		// Checking containsBean first stops a missing name from throwing. A bean that exists but
		// is not a WsdlDefinition also gives null.
		if (context.containsBean(name)){
			Object bean = context.getBean(name);
			if (bean instanceof WsdlDefinition){
				return (WsdlDefinition)bean;
			}
		}
		return null;
	}

	/**
	 * 获取所有的WSDL文档
	 */
	@Override
	public Map<String, WsdlDefinition> getAllWsdlDefinition() {
		Map<String, WsdlDefinition> map = new HashMap<String, WsdlDefinition>();
		// Keys are bean names, and the result is a read-only copy.
		Map beans = context.getBeansOfType(WsdlDefinition.class);
		if (beans != null){
			Iterator it = beans.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<String, WsdlDefinition> entry = (Map.Entry<String, WsdlDefinition>)it.next();
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return Collections.unmodifiableMap(map);
	}

	
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context = context;
	}

	public void afterPropertiesSet() throws Exception {
	}

}
