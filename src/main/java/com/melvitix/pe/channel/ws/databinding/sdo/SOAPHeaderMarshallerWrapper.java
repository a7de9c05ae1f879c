/*
 * Adapts a SoapHeaderMarshaller to the SOAPHeaderMarshaller interface by handing it the SOAP
 * header's Result when writing and its Source when reading.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import com.melvitix.pe.channel.ws.SOAPHeaderMarshaller;

import java.io.IOException;

import org.springframework.ws.soap.SoapMessage;

/**
 * 适配器，将 SoapHeaderMarshaller 包装为 SOAPHeaderMarshaller
 */
public class SOAPHeaderMarshallerWrapper implements SOAPHeaderMarshaller {

	private SoapHeaderMarshaller soapHeaderMarshaller;

	public void marshal(Object payload, SoapMessage soapMessage) throws IOException {
		soapHeaderMarshaller.marshal(payload, soapMessage.getSoapHeader().getResult());
	}

	/**
	 * Reading is skipped for a message without a SOAP header, so the wrapped marshaller is not
	 * called in that case.
	 */
	public void unmarshal(Object payload, SoapMessage soapMessage) throws IOException {
		if (soapMessage.getSoapHeader() != null) {
			soapHeaderMarshaller.unmarshal(payload, soapMessage.getSoapHeader().getSource());
		}
	}

	public void setSoapHeaderMarshaller(SoapHeaderMarshaller soapHeaderMarshaller) {
		this.soapHeaderMarshaller = soapHeaderMarshaller;
	}

}
