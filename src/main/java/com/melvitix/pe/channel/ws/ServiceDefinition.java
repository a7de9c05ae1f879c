/*
 * Describes one service to be injected: its bean name, its parsed WSDL definition and its XSD
 * schema collection.
 */
package com.melvitix.pe.channel.ws;

import javax.wsdl.Definition;

import org.springframework.xml.xsd.XsdSchemaCollection;

public interface ServiceDefinition {
	public String getBeanName(); 
	public Definition getDefinition();
	public XsdSchemaCollection getSchemaCollection();
}
