/*
 * Gateway whose web service template is a SoapHeaderWebServiceTemplate, so requests and replies
 * also pass through a configurable SoapHeaderMarshaller. setSoapHeaderMarshaller forwards to that
 * template by casting the template field, which holds only while the field holds the template
 * created here.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.databinding.sdo.SoapHeaderMarshaller;

import org.springframework.ws.WebServiceMessageFactory;

/**
 * @class CustomWebServiceGateway
 * @description 带SoapHeaderMarshaller的Spring WebService Gateway实现
 */
public class CustomWebServiceGateway extends WebServiceGateway {

	public CustomWebServiceGateway(WebServiceMessageFactory messageFactory) {
		super(messageFactory);
	}

	protected WebServiceTemplate2 createWebServiceTemplate(
			WebServiceMessageFactory messageFactory) {
		return new SoapHeaderWebServiceTemplate(messageFactory);
	}

	public void setSoapHeaderMarshaller(SoapHeaderMarshaller soapHeaderMarshaller) {
		((SoapHeaderWebServiceTemplate)this.webServiceTemplate).setSoapHeaderMarshaller(soapHeaderMarshaller);
	}
}
