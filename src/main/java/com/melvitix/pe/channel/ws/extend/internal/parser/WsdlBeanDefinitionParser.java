package com.melvitix.pe.channel.ws.extend.internal.parser;

import com.melvitix.pe.channel.ws.extend.wsdl.WsdlWebServiceDefinition;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

/**
 * Parses &lt;ws:wsdl&gt; into a WsdlWebServiceDefinition; each attribute with text sets the
 * property of the same name, wsAddressingHead and wsdlUnifier name other beans.
 */
public class WsdlBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

	protected void doParse(Element element, BeanDefinitionBuilder builder) {
		Utils.setPropertyValue(element, "wsdl", builder);
		Utils.setPropertyValue(element, "location", builder);
		Utils.setPropertyValue(element, "useAddressing", builder);
		Utils.setPropertyRef(element, "wsAddressingHead", builder);
		Utils.setPropertyValue(element, "unifyWSDL", builder);
		Utils.setPropertyRef(element, "wsdlUnifier", builder);
	}

	protected String getBeanClassName(Element element) {
		return WsdlWebServiceDefinition.class.getName();
	}
}
