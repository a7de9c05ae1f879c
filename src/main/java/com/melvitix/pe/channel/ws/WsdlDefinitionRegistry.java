/*
 * Lookup contract for WSDL definitions, one by path and all as a map.
 */
package com.melvitix.pe.channel.ws;

import java.util.Map;

import org.springframework.ws.wsdl.WsdlDefinition;

public interface WsdlDefinitionRegistry {

	public WsdlDefinition getWsdlDefinition(String path);
	
	public Map<String, WsdlDefinition> getAllWsdlDefinition();
}
