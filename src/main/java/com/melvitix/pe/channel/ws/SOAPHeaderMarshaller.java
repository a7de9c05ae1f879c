/*
 * Writes values from a request object into a SOAP message's header, and reads header content back
 * into that object.
 */
package com.melvitix.pe.channel.ws;

import java.io.IOException;

import org.springframework.ws.soap.SoapMessage;

public interface SOAPHeaderMarshaller {
	public void marshal(Object requestData, SoapMessage soapMessage) throws IOException;
	public void unmarshal(Object requestData, SoapMessage soapMessage) throws IOException;
}
