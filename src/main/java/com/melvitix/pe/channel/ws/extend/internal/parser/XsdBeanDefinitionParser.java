/*
 * Builds an XsdWebServiceDefinition bean definition from an xsd element by copying eleven
 * attributes, each to a bean property of the same name.
 */
package com.melvitix.pe.channel.ws.extend.internal.parser;

import com.melvitix.pe.channel.ws.extend.wsdl.XsdWebServiceDefinition;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

public class XsdBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

	/**
	 * These attribute names double as bean property names. Renaming either side breaks the mapping
	 * unless the four-argument Utils.setPropertyValue is used to map them.
	 */
	private static final String SERVICE_NAME_ATTR = "serviceName";
	private static final String LOCATION_URI_ATTR = "locationUri";
	private static final String TRANSPORT_URI_ATTR = "transportUri";
	private static final String CREATE_SOAP12_BINDING_ATTR = "createSoap12Binding";
	private static final String CREATE_SOAP11_BINDING_ATTR = "createSoap11Binding";
	private static final String FAULT_SUFFIX_ATTR = "faultSuffix";
	private static final String RESPONSE_SUFFIX_ATTR = "responseSuffix";
	private static final String REQUEST_SUFFIX_ATTR = "requestSuffix";
	private static final String PORT_TYPE_NAME_ATTR = "portTypeName";
	private static final String TARGET_NAMESPACE_ATTR = "targetNamespace";
	private static final String SCHEMAS_ATTR = "schemas";

	/**
	 * Every attribute is passed as a string, and Spring converts it at bean creation to the type
	 * the matching setter declares, for example createSoap11Binding="true" for a boolean setter.
	 * Absent or blank attributes are skipped, leaving the bean's defaults. The order of the calls
	 * has no effect on the result.
	 */
	protected void doParse(Element element, BeanDefinitionBuilder builder) {
		Utils.setPropertyValue(element, SCHEMAS_ATTR, builder);
		Utils.setPropertyValue(element, TARGET_NAMESPACE_ATTR, builder);
		Utils.setPropertyValue(element, PORT_TYPE_NAME_ATTR, builder);
		Utils.setPropertyValue(element, REQUEST_SUFFIX_ATTR, builder);
		Utils.setPropertyValue(element, RESPONSE_SUFFIX_ATTR, builder);
		Utils.setPropertyValue(element, FAULT_SUFFIX_ATTR, builder);
		Utils.setPropertyValue(element, CREATE_SOAP11_BINDING_ATTR, builder);
		Utils.setPropertyValue(element, CREATE_SOAP12_BINDING_ATTR, builder);
		Utils.setPropertyValue(element, TRANSPORT_URI_ATTR, builder);
		Utils.setPropertyValue(element, LOCATION_URI_ATTR, builder);
		Utils.setPropertyValue(element, SERVICE_NAME_ATTR, builder);
	}

	/**
	 * The bean class is fixed regardless of the element's content.
	 */
	protected String getBeanClassName(Element element) {
		return XsdWebServiceDefinition.class.getName();
	}
}
