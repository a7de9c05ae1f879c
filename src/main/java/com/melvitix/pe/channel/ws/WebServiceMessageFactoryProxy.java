package com.melvitix.pe.channel.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.SoapMessageFactory;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.transport.TransportInputStream;

/**
 * @class WebServiceMessageFactoryProxy
 * @description 根据不同的SOAPVersion去选择不同的WebServiceMessageFactory，该类用于Dispatcher Servlet中
 */
public class WebServiceMessageFactoryProxy implements WebServiceMessageFactory{

	/**
	 * Factory used for SOAP 1.1 messages, and the fallback whenever the version is unknown.
	 */
	private SoapMessageFactory soapMessageFactory11;
	private SoapMessageFactory soapMessageFactory12;
	
	public WebServiceMessage createWebServiceMessage() {
		return getSoapMessageFactory().createWebServiceMessage();
	}

	public WebServiceMessage createWebServiceMessage(InputStream inputStream)
			throws IOException {
		// The stream must be a TransportInputStream; any other InputStream type throws
		// ClassCastException here.
		TransportInputStream tis = (TransportInputStream)inputStream;
		String contentType = getHeaderValue(tis, "Content-Type");
		// Only a Content-Type containing the SOAP 1.2 content type selects the 1.2 factory. A
		// missing header or any other value falls back to SOAP 1.1. The version read is kept in
		// SoapVersionHolder, so that the reply this thread creates next has the same version.
		if (contentType != null && contentType.contains(SoapVersion.SOAP_12.getContentType())) {
			SoapVersionHolder.setSoapVersion(SoapVersion.SOAP_12);
			return soapMessageFactory12.createWebServiceMessage(tis);
		} else {
			SoapVersionHolder.setSoapVersion(SoapVersion.SOAP_11);
			return soapMessageFactory11.createWebServiceMessage(inputStream);
		}
	}

    public SoapMessageFactory getSoapMessageFactory() {
        SoapVersion version = SoapVersionHolder.getSoapVersion();
        // A null version or SOAP 1.1 picks the 1.1 factory; any other version picks the 1.2
        // factory.
        if (version != null && !version.equals(SoapVersion.SOAP_11)) {
            return soapMessageFactory12;
        } else {
            return soapMessageFactory11;
        }
    }

	/**
	 * Returns only the first value of the header, or null when the header is absent.
	 */
	private String getHeaderValue(TransportInputStream tis, String header) throws IOException {
		String ret = null;
		Iterator<?> iterator = tis.getHeaders(header);
		if (iterator.hasNext()) {
			ret = (String)iterator.next();
		}
		return ret;
	}

	public void setSoapMessageFactory11(SoapMessageFactory soapMessageFactory11) {
		this.soapMessageFactory11 = soapMessageFactory11;
	}

	public void setSoapMessageFactory12(SoapMessageFactory soapMessageFactory12) {
		this.soapMessageFactory12 = soapMessageFactory12;
	}
	
}
