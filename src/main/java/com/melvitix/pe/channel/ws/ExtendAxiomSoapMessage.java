package com.melvitix.pe.channel.ws;

import org.apache.axiom.soap.SOAPFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * An Axiom SOAP message that carries the object it was marshalled from (or is answered with), so
 * that interceptors and header strategies can read it.
 */
public class ExtendAxiomSoapMessage extends AxiomSoapMessage implements MessagePayloadAware {

	private Object payload;

	public ExtendAxiomSoapMessage(SOAPFactory soapFactory, boolean payloadCaching,
			boolean langAttributeOnSoap11FaultString) {
		super(soapFactory, payloadCaching, langAttributeOnSoap11FaultString);
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}
}
