/*
 * Registers the custom XML tags transport, bridge and registry, mapping each to a parser that
 * builds beans of the class named beside it.
 */
package com.melvitix.pe.adapter.spring;

import com.melvitix.pe.adapter.DefaultServiceFactoryBean;
import com.melvitix.pe.adapter.DefaultTrsMethodMappingRegistry;
import com.melvitix.pe.adapter.ServiceTransport;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class AdapterNamespaceHandlerSupport extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("transport", new AdapterBeanDefinitionParser(ServiceTransport.class));
        registerBeanDefinitionParser("bridge", new AdapterBeanDefinitionParser(DefaultServiceFactoryBean.class));
        registerBeanDefinitionParser("registry", new AdapterBeanDefinitionParser(DefaultTrsMethodMappingRegistry.class));
    }

}
