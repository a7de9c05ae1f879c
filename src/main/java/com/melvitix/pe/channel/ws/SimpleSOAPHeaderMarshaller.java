/*
 * Copies flat values between a Map and SOAP header elements. marshal reads the service QName from
 * the map and asks the ServiceManager for header QNames: output headers on the server side, input
 * headers otherwise. It writes the map entry named by each QName's local part as that element's
 * text. unmarshal copies the text of every header element back into the map, keyed by local name.
 */
package com.melvitix.pe.channel.ws;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;

public class SimpleSOAPHeaderMarshaller implements SOAPHeaderMarshaller {

	private static String PREFIX="n";
	private ServiceManager serviceManager;
	private boolean serverSide=false;

	/**
	 * When true, headers whose map value is null are still added, as empty elements.
	 */
	private boolean outputNull=false;

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	@Override
	public void marshal(Object payload, SoapMessage message) throws IOException {
		if( payload == null ){
			return;
		}
		// A payload that is not a Map throws ClassCastException here.
		Map<?,?> requestData = (Map<?,?>) payload;
		QName qname = (QName) requestData.get(QNameMapping.QNAME);
		if( qname == null ){
			return;
		}
		List<QName> headerQNames = serverSide ? serviceManager
				.getAllSoapOutputHeader(qname) : serviceManager
				.getAllSoapInputHeader(qname);
		if( headerQNames == null || headerQNames.isEmpty() ){
			return;
		}
		SoapHeader header = message.getSoapHeader();
		marshalSoapHeader(header,requestData,headerQNames);
	}

	protected void marshalSoapHeader(SoapHeader header, Map<?, ?> requestData,List<QName> headerQNames){
		// Prefixes are numbered per new namespace. For headers {a}x, {b}y and {a}z, a gets n0 and
		// b gets n1, and z reuses a's declaration. Skipped null entries use up no index.
		int index=0;
		Set<String> set=new HashSet<String>();
		for( QName qn : headerQNames){
			Object data = requestData.get(qn.getLocalPart());
			if( data == null && !outputNull ) continue;
			if( !set.contains(qn.getNamespaceURI()) ){
				header.addNamespaceDeclaration(PREFIX+index, qn.getNamespaceURI());
				set.add(qn.getNamespaceURI());
				index++;
			}
				SoapHeaderElement ele=header.addHeaderElement(qn);
			if( data != null ) marshalSoapHeaderElement(ele,data);
		}
	}

	protected void marshalSoapHeaderElement(SoapHeaderElement ele, Object data) {
		// Any object is written through toString, so the text is whatever that method returns.
		ele.setText(data.toString());
	}

	public void unmarshal(Object payload,SoapMessage soapMessage) throws IOException {
		if( payload == null ){
			return;
		}
		Map responseData = (Map) payload;
		SoapHeader header = soapMessage.getSoapHeader();
		unmarshalSoapHeader(header,responseData);
	}

	protected void unmarshalSoapHeader(SoapHeader header,Map responseData) {
		if( header == null ){
			return;
		}
		if( responseData == null ){
			return;
		}
		// Every header element is copied and its namespace is dropped. When two elements share a
		// local name, the later one overwrites the earlier in the map.
		Iterator<?> it = header.examineAllHeaderElements();
		while (it != null && it.hasNext()) {
			SoapHeaderElement ele = (SoapHeaderElement)it.next();
			QName qn = ele.getName();
			String value = ele.getText();
			responseData.put(qn.getLocalPart(),value);
		}
	}

	/**
	 * The default is false, which means client side and input headers.
	 */
	public void setServerSide(boolean serverSide) {
		this.serverSide = serverSide;
	}

	public void setOutputNull(boolean outputNull) {
		this.outputNull = outputNull;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public boolean isServerSide() {
		return serverSide;
	}

	public boolean isOutputNull() {
		return outputNull;
	}

}
