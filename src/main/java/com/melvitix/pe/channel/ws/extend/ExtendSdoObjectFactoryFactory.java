package com.melvitix.pe.channel.ws.extend;

import com.melvitix.pe.channel.ws.ServiceDefinition;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory;

/**
 * 获取实例化{@link com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory}的工厂类
 *
 */
public interface ExtendSdoObjectFactoryFactory {
	
	/**
	 * 实例化{@link com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory}
	 * @param scope SdoObjectFactory的作用域标识
	 * @param def 对应的WSDL
	 * @param extensibleNamespaces 是否启用可扩展的namespace
	 * @return {@link com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoObjectFactory}
	 */
	ExtendSdoObjectFactory createExtendSdoObjectFactory(String scope,
			ServiceDefinition def,boolean extensibleNamespaces);
}
