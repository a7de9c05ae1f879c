package com.melvitix.pe.channel.ws.extend.wsdlregister;

import java.util.Map;

import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * wsdl定义访问代理
 */
public interface WsdlDefinitionAgent {

	/**
	 * 获取指定的WSDL文档
	 */
	WsdlDefinition getWsdlDefinition(String name);

	/**
	 * 获取所有的WSDL文档
	 */
	Map<String, WsdlDefinition> getAllWsdlDefinition();

}
