/*
 * Acts as a WebServiceMessageReceiver by holding its own Spring SoapMessageDispatcher. Every
 * configuration setter, the bean-name and application-context callbacks, and receive are passed
 * straight to that dispatcher. Since it uses composition rather than inheritance, only the setters
 * shown here can configure the inner dispatcher.
 */
package com.melvitix.pe.channel.ws;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.ws.server.EndpointExceptionResolver;
import org.springframework.ws.server.EndpointMapping;
import org.springframework.ws.soap.server.SoapMessageDispatcher;
import org.springframework.ws.transport.WebServiceMessageReceiver;

public class SoapMessageDispatcher2 implements WebServiceMessageReceiver, BeanNameAware,
		ApplicationContextAware {

	/**
	 * It is created with the field and has package access, so classes in this package can reach it
	 * directly.
	 */
	SoapMessageDispatcher proxy=new SoapMessageDispatcher();

	public void setMustUnderstandFaultString(String mustUnderstandFaultString) {
		proxy.setMustUnderstandFaultString(mustUnderstandFaultString);
	}

	public void setMustUnderstandFaultStringLocale(Locale mustUnderstandFaultStringLocale) {
		proxy.setMustUnderstandFaultStringLocale(mustUnderstandFaultStringLocale);
	}

	public void setEndpointAdapters(List<EndpointAdapter> endpointAdapters) {
		proxy.setEndpointAdapters(endpointAdapters);
	}

	public void setEndpointExceptionResolvers(
			List<EndpointExceptionResolver> endpointExceptionResolvers) {
		proxy.setEndpointExceptionResolvers(endpointExceptionResolvers);
	}

	public void setEndpointMappings(List<EndpointMapping> endpointMappings) {
		proxy.setEndpointMappings(endpointMappings);
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// The inner dispatcher is created with new rather than by the container, so it gets the
		// context and bean name only through these forwards.
		proxy.setApplicationContext(applicationContext);
	}

	public void setBeanName(String name) {
		proxy.setBeanName(name);
	}

	/**
	 * All message handling, from endpoint lookup to fault resolution, happens in the inner
	 * dispatcher.
	 */
	public void receive(MessageContext messageContext) throws Exception {
		proxy.receive(messageContext);
	}
}
