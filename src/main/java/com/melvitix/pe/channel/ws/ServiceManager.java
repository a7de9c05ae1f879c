/*
 * Answers per-service questions keyed by the service QName, covering routing, validation, message
 * mapping, addressing, SOAP action, header QNames and SOAP version. Services are fed in through
 * injectServiceDefinition. ONEWAY is a shared key constant.
 */
package com.melvitix.pe.channel.ws;

import com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper;
import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;

import java.util.List;

import javax.xml.namespace.QName;

import org.springframework.ws.soap.SoapVersion;

public interface ServiceManager {
	public static final String ONEWAY="ServiceManager.Oneway";
	public boolean isOneway(QName serviceName);
	public String getServiceId(QName serviceName);
	public SchemaValidator getValidator(QName serviceName);
	public String getLocation(QName serviceName);
	public MessageMapper getMessageMapper(QName serviceName);
	public boolean isUseAddressing(QName serviceName);
	public WSAddressingHead getWsAddressingHead(QName serviceName);
	public void injectServiceDefinition(ServiceDefinition definition) throws Exception; 
	public String getSoapAction(QName serviceName);
	public QName getSoapInputHeader(QName serviceName);
	/**
	 * SimpleSOAPHeaderMarshaller writes these headers when acting as a client. A null or empty
	 * list makes it write no headers.
	 */
	public List<QName> getAllSoapInputHeader(QName serviceName);
	public QName getSoapOutputHeader(QName serviceName);
	/**
	 * SimpleSOAPHeaderMarshaller uses this list instead of the input headers when it is set to
	 * server side.
	 */
	public List<QName> getAllSoapOutputHeader(QName serviceName);
	public SoapVersion getSoapVersion(QName serviceName);
}
