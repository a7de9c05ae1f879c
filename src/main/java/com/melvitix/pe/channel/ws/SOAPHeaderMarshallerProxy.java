/*
 * Chooses one of two header marshallers on every marshal and unmarshal call. When the request data
 * is a Map whose QNameMapping.QNAME entry names a service that the ServiceManager marks as using
 * addressing, the addressing marshaller does the work. Non-Map data, null data and services
 * without addressing go to the default marshaller instead. Both marshallers and the ServiceManager
 * are supplied through setters.
 */
package com.melvitix.pe.channel.ws;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.springframework.ws.soap.SoapMessage;

public class SOAPHeaderMarshallerProxy implements SOAPHeaderMarshaller,ServiceManagerAware {

	private ServiceManager serviceManager;
	private SOAPHeaderMarshaller addressSOAPHeaderMarshaller;
	private SOAPHeaderMarshaller defaultSOAPHeaderMarshaller;

	public void marshal(Object requestData, SoapMessage soapMessage) throws IOException {
		getSOAPHeaderMarshaller(requestData).marshal(requestData, soapMessage);
	}

	public void unmarshal(Object requestData, SoapMessage soapMessage)
			throws IOException {
		getSOAPHeaderMarshaller(requestData).unmarshal(requestData, soapMessage);

	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager=serviceManager;
	}

	public void setAddressSOAPHeaderMarshaller(
			SOAPHeaderMarshaller addressSOAPHeaderMarshaller) {
		this.addressSOAPHeaderMarshaller = addressSOAPHeaderMarshaller;
	}

	public void setDefaultSOAPHeaderMarshaller(
			SOAPHeaderMarshaller defaultSOAPHeaderMarshaller) {
		this.defaultSOAPHeaderMarshaller = defaultSOAPHeaderMarshaller;
	}

	/**
	 * serviceManager must already be set when Map data arrives. A Map without a QNAME entry passes
	 * a null QName to isUseAddressing.
	 */
	private SOAPHeaderMarshaller getSOAPHeaderMarshaller(Object requestData) {
		if( requestData != null && requestData instanceof Map ){
			Map<?,?> data = (Map<?,?>) requestData;
			QName qname = (QName) data.get(QNameMapping.QNAME);
			if( serviceManager.isUseAddressing(qname) ){
				return addressSOAPHeaderMarshaller;
			}
		}
		return defaultSOAPHeaderMarshaller;
	}
}
