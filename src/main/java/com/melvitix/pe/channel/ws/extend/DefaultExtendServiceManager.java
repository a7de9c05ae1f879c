/*
 * Builds and keeps one ExtendSdoObjectFactory per service bean name and hands it out by that name
 * as its scope. afterPropertiesSet gathers the explicitly set services, adds ServiceDefinition
 * beans from the context when allowed, and passes each to injectServiceDefinition. defineSdoTypes
 * creates a factory for a given bean name, either from the optional ExtendSdoObjectFactoryFactory
 * or directly. It copies the null-handling, flattening and mapping settings onto that factory's
 * converter and stores it in scope2SdoFactory. getSdoFactory reads that map, and destroy empties
 * it. The converter settings are read when defineSdoTypes runs, so they must be set before then.
 */
package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.AbstractServiceManager;
import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.databinding.sdo.SdoConverter;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.DefaultExtendSdoConverter;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.DefaultExtendSdoObjectFactory;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.DisposableBean;

/**
 * 服务配置信息管理器实现类，用来获取服务配置信息。
 */
public class DefaultExtendServiceManager extends AbstractServiceManager  implements ExtendServiceManager,DisposableBean {
	/**
	 * Key is the service bean name passed to defineSdoTypes. A concurrent map, so getSdoFactory
	 * can read while factories are being stored.
	 */
	protected Map<String, ExtendSdoObjectFactory> scope2SdoFactory = new ConcurrentHashMap<String, ExtendSdoObjectFactory>();
	/**
	 * Defaults to true, so ServiceDefinition beans in the application context are picked up unless
	 * this is switched off.
	 */
	protected boolean importServiceDefinition=true;
	/** DataObject to Map时转换Factory(缺省的SdoObjectFactory)对null的处理 */
	protected boolean useDataToMapDefault;
	/** Map to DataObject时转换Factory(缺省的SdoObjectFactory)对null的处理 */
	protected boolean useMapToDataDefault;
	/** DataObject到Map，Map到DataObject时，是否输出为空的属性 */
	protected boolean outputNull;
	/** 同名属性是否按属性名称拉平处理 */
	protected boolean dataFlatting;
	/** 属性重命名 */
	protected SdoConverter.Mapping mapping;
	/**
	 * Definitions set directly; when both this list and the context are used, these come first in
	 * the injection order.
	 */
	protected List<ServiceDefinition> services;
	/**
	 * Optional; when null, or when it returns something other than a
	 * DefaultExtendSdoObjectFactory, defineSdoTypes builds the default factory itself.
	 */
	private ExtendSdoObjectFactoryFactory extendSdoObjectFactoryFactory;
	/**
	 * Registers a factory for serviceBeanName, replacing any factory already stored under that
	 * name, because the map put overwrites.
	 */
	protected void defineSdoTypes(String serviceBeanName, ServiceDefinition def) {
		DefaultExtendSdoObjectFactory factory=null;
		if(extendSdoObjectFactoryFactory!=null){
			// The external factory is always asked with extensibleNamespaces set to false,
			// matching the fallback constructor below.
			ExtendSdoObjectFactory created=extendSdoObjectFactoryFactory.createExtendSdoObjectFactory(serviceBeanName, def,false);
			// A result of any other type is dropped, because the converter set-up below needs
			// DefaultExtendSdoObjectFactory and DefaultExtendSdoConverter.
			if(created instanceof DefaultExtendSdoObjectFactory){
				factory=(DefaultExtendSdoObjectFactory)created;
			}
		}
		if(factory==null){
			factory=new DefaultExtendSdoObjectFactory(serviceBeanName, def,false);
		}
		// Requires the factory's converter to be a DefaultExtendSdoConverter; the cast throws
		// ClassCastException otherwise.
		DefaultExtendSdoConverter converter=(DefaultExtendSdoConverter)factory.getSdoConverter();
		converter.setDataFlatting(dataFlatting);
		converter.setOutputNull(outputNull);
		// The DataObject-to-Map flag goes to setUseToDataDefault and the Map-to-DataObject flag to
		// setUseToSdoDefault; keep this pairing if either side is renamed.
		converter.setUseToDataDefault(useDataToMapDefault);
		converter.setUseToSdoDefault(useMapToDataDefault);
		// With no mapping configured, the converter keeps whatever mapping it already had.
		if(mapping!=null){
			converter.setMapping(mapping);
		}
		scope2SdoFactory.put(serviceBeanName,factory);
	}

	
	/**
	 * Explicitly set services go first. ServiceDefinition beans from the context follow only when
	 * a context exists and importServiceDefinition is true. A bean already in the list (by equals)
	 * is skipped, so each definition is injected once. Then the ServiceManagerAware beans get
	 * this manager.
	 */
	public void afterPropertiesSet() throws Exception {
		// A fresh list, so adding imported beans never changes the list passed to setServices.
		List<ServiceDefinition> allServices=new ArrayList<ServiceDefinition>();
		if (services != null) {
			allServices.addAll(services);
		}
		// Without an application context, only the explicit services are injected and the
		// superclass step is skipped.
		if(getApplicationContext()!=null&&importServiceDefinition){
			Map imports=getApplicationContext().getBeansOfType(ServiceDefinition.class);
			if(imports!=null&&imports.size()>0){
				Iterator it=imports.values().iterator();
				while(it.hasNext()){
					ServiceDefinition service=(ServiceDefinition)it.next();
					if(!allServices.contains(service)){
						allServices.add(service);
					}
				}
			}
		}
		Iterator<ServiceDefinition> it = allServices.iterator();
		while (it.hasNext()) {
			injectServiceDefinition(it.next());
		}
		// hands this manager to the ServiceManagerAware beans, as channel.ws.DefaultServiceManager does
		if (getApplicationContext() != null)
			super.afterPropertiesSet();
	}

	@Override
	public ExtendSdoObjectFactory getSdoFactory(String scope) {
		// Returns null for a scope that has no registered factory.
		return scope2SdoFactory.get(scope);
	}

	public void destroy() throws Exception {
		// Clears the map and then drops the reference, so no factory stays reachable from this
		// manager after shutdown.
		scope2SdoFactory.clear();
		scope2SdoFactory=null;
	}


	public void setImportServiceDefinition(boolean importServiceDefinition) {
		this.importServiceDefinition = importServiceDefinition;
	}


	public void setExtendSdoObjectFactoryFactory(
			ExtendSdoObjectFactoryFactory extendSdoObjectFactoryFactory) {
		this.extendSdoObjectFactoryFactory = extendSdoObjectFactoryFactory;
	}

	/**
	 * <p>
	 * 设置DataObject转换为Map时对null的转换处理method：
	 * <ul>
	 * <li>true：true时，生成包含null值属性的Map对象</li>
	 * <li>false：false时，不生成null值属性的Map对象</li>
	 * </ul>
	 * 
	 * @param def
	 */
	public void setUseToDataDefault(boolean def) {
		this.useDataToMapDefault = def;
	}

	/**
	 * <p>
	 * 设置Map转换为DataObject时对null的转换处理method：
	 * <ul>
	 * <li>true：true时，生成包含null值属性的DataObject对象</li>
	 * <li>false：false时，不生成null值属性的DataObject对象</li>
	 * </ul>
	 * 
	 * @param def
	 */
	public void setUseToSdoDefault(boolean def) {
		this.useMapToDataDefault = def;
	}

	/**
	 * <p>设置SdoObject转Map，Map转SdoObject时，是否输出为Null的属性
	 * @param outputNull
	 */
	public void setOutputNull(boolean outputNull) {
		this.outputNull = outputNull;
	}

	/**
	 * <p>同名属性是否按属性名称拉平处理method：
	 * <ul>
	 * <li>true：true时，按属性名称拉平处理</li>
	 * <li>false：false时，按原有实现处理</li>
	 * </ul>
	 * 
	 * @param flatting
	 */

	public void setDataFlatting(boolean flatting) {
		this.dataFlatting = flatting;
	}

	public void setMapping(SdoConverter.Mapping mapping) {
		this.mapping = mapping;
	}

	public void setServices(List<ServiceDefinition> services){
		this.services=services;
	}
}
