/*
 * Builds a service manager bean definition from either an sm or a dsm element by copying
 * attributes onto bean properties of the same name.
 */
package com.melvitix.pe.channel.ws.extend.internal.parser;

import com.melvitix.pe.channel.ws.extend.DefaultExtendServiceManager;
import com.melvitix.pe.channel.ws.extend.internal.WsNamespaceHandler;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

public class ServiceManagerBeanDefinitionParser extends
        AbstractSingleBeanDefinitionParser {

    /**
     * xmlMapping is a bean reference by name, and the rest are string values that Spring converts
     * when the bean is created. Blank or absent attributes are left unset.
     */
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        Utils.setPropertyValue(element, "useSdo", builder);
        Utils.setPropertyValue(element, "useToDataDefault", builder);
        Utils.setPropertyValue(element, "useToSdoDefault", builder);
        Utils.setPropertyRef(element, "xmlMapping", builder);
        Utils.setPropertyValue(element, "outputNull", builder);
        Utils.setPropertyValue(element, "dataFlatting", builder);
        Utils.setPropertyValue(element, "importServiceDefinition", builder);
        // Only a dsm element gets identityValue. On an sm element the attribute is ignored even if
        // it is present.
        if (element.getLocalName().equals(WsNamespaceHandler.DYNAMIC_SERVICE_MANAGER_ELEMENT)) {
        	Utils.setPropertyValue(element, "identityValue", builder);
        }
    }

    protected String getBeanClassName(Element element) {
    	// The class is chosen by local name. dsm yields the dynamic manager, which is named here
    	// only as a string, and sm or any other name yields DefaultExtendServiceManager.
    	if (element.getLocalName().equals(WsNamespaceHandler.DYNAMIC_SERVICE_MANAGER_ELEMENT)) {
    		return "com.melvitix.pe.dynamic.channel.ws.DynamicServiceManager";
    	} else {
    		return DefaultExtendServiceManager.class.getName();
    	}
    }
}
