/*
 * Registers the bean definition parsers for this XML namespace, so each listed element name found
 * in a Spring configuration file is turned into a bean definition by its parser.
 */
package com.melvitix.pe.channel.ws.extend.internal;

import com.melvitix.pe.channel.ws.extend.internal.parser.SdoMarshallerBeanDefinitionParser;
import com.melvitix.pe.channel.ws.extend.internal.parser.ServiceManagerBeanDefinitionParser;
import com.melvitix.pe.channel.ws.extend.internal.parser.WsdlBeanDefinitionParser;
import com.melvitix.pe.channel.ws.extend.internal.parser.XsdBeanDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class WsNamespaceHandler extends NamespaceHandlerSupport {
    public static final String SDO_MARSHALLER_ELEMENT = "marshaller";
    public static final String DYNAMIC_SERVICE_MANAGER_ELEMENT = "dsm";
    public static final String SERVICE_MANAGER_ELEMENT = "sm";
    public static final String XSD_ELEMENT = "xsd";
    public static final String WSDL_ELEMENT = "wsdl";

    public void init() {
        registerBeanDefinitionParser(WSDL_ELEMENT, new WsdlBeanDefinitionParser());
        registerBeanDefinitionParser(XSD_ELEMENT, new XsdBeanDefinitionParser());
        registerBeanDefinitionParser(SERVICE_MANAGER_ELEMENT, new ServiceManagerBeanDefinitionParser());
        // Both sm and dsm map to the same parser type; that parser checks the element's local name
        // to choose the bean class and to decide whether identityValue is read.
        registerBeanDefinitionParser(DYNAMIC_SERVICE_MANAGER_ELEMENT, new ServiceManagerBeanDefinitionParser());
        registerBeanDefinitionParser(SDO_MARSHALLER_ELEMENT, new SdoMarshallerBeanDefinitionParser());
    }
}
