/*
 * Holds WSDL definitions in a concurrent map keyed by lookup name, each wrapped with its bean name
 * and bundle symbolic name. A single lookup reads the map by key, while the full listing copies
 * every entry into a read-only map keyed by bean name.
 */
package com.melvitix.pe.channel.ws.extend.wsdlregister;

import com.melvitix.pe.channel.ws.WsdlDefinitionRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * 基于约定的wsdl定义扩展
 */
public abstract class AbstractExtendWsdlDefinitionRegistry implements WsdlDefinitionRegistry {
	
	/**
	 * Pairs a definition with the bean name and bundle symbolic name it belongs to. No setters are
	 * given, so the values are fixed at construction.
	 */
	public class WsdlStorage {
		private String beanName;
		private String bundleSymbolicName;
		private WsdlDefinition wsdlDefinition;
		
		public WsdlStorage(String beanName, String bundleSymbolicName,
				WsdlDefinition wsdlDefinition) {
			super();
			this.beanName = beanName;
			this.bundleSymbolicName = bundleSymbolicName;
			this.wsdlDefinition = wsdlDefinition;
		}
		
		public String getBeanName() {
			return beanName;
		}
		
		public String getBundleSymbolicName() {
			return bundleSymbolicName;
		}
		
		public WsdlDefinition getWsdlDefinition() {
			return wsdlDefinition;
		}
	}
	
	protected Log logger = LogFactory.getLog(getClass());
	
	protected ConcurrentHashMap<String, WsdlStorage> wsdlDefs 
		= new ConcurrentHashMap<String, WsdlStorage>();
	
	/**
	 * 获取指定的WSDL文档
	 */
	public WsdlDefinition getWsdlDefinition(String name) {
		WsdlStorage wsdlStorage = wsdlDefs.get(name);
		// An unknown name gives null rather than an exception.
		return wsdlStorage == null ? null : wsdlStorage.getWsdlDefinition();
	}

	/**
	 * 获取所有的WSDL文档
	 */
	public Map<String, WsdlDefinition> getAllWsdlDefinition() {
		Map<String, WsdlDefinition> result = new HashMap<String, WsdlDefinition>();
		for (WsdlStorage ws: wsdlDefs.values()) {
			// Keys here are bean names, not the map's keys. Two entries sharing a bean name
			// collapse into one, and the later one in iteration order wins.
			result.put(ws.getBeanName(), ws.getWsdlDefinition());
		}
		return Collections.unmodifiableMap(result);
	}
}
