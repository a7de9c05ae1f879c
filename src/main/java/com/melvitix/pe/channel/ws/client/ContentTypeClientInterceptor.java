/*
 * Client interceptor that overrides the Content-Type of outgoing Axiom SOAP requests per
 * transaction. handleRequest reads a transaction id from the payload that
 * ExtendWebServiceGateway's template stores on MessagePayloadAware messages. It looks that id up
 * in contentTypes and writes the match into the message's output format. Every handler returns
 * true, so the exchange always continues.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.MessagePayloadAware;
import com.melvitix.pe.channel.ws.SoapMessageDelegator;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.om.OMOutputFormat;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

public class ContentTypeClientInterceptor implements ClientInterceptor {

	/**
	 * AxiomSoapMessage's getOutputFormat is not public, so it is looked up once reflectively and
	 * made accessible; if the lookup fails, class initialisation fails with IllegalStateException.
	 */
	private static Method getOutputFormatMethod;
	private Map<String, String> contentTypes = new HashMap<String, String>();
	/**
	 * Payload key that holds the transaction id; changeable through setTransactionIdName.
	 */
	private String transactionIdName = "_transactionId";
	
	static {
		try {
			getOutputFormatMethod = AxiomSoapMessage.class.getDeclaredMethod("getOutputFormat", (Class[])null);
			getOutputFormatMethod.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean handleRequest(MessageContext messageContext)
			throws WebServiceClientException {
		if (contentTypes == null) return true;
		WebServiceMessage msg = messageContext.getRequest();
		String transId = null;
		if (msg instanceof MessagePayloadAware) {
			Object payload = ((MessagePayloadAware) msg).getPayload();
			if (payload != null && payload instanceof Map) {
				transId = (String)((Map)payload).get(transactionIdName);
			}
		}
		// Only a mapped transaction id changes anything: contentTypes {"T1":
		// "application/soap+xml"} with payload {"_transactionId": "T1"} sets that type. A
		// delegating wrapper is unwrapped first so the Axiom message itself is reached.
		if (transId != null && contentTypes.containsKey(transId)) {
			if (msg instanceof SoapMessageDelegator) {
				msg = ((SoapMessageDelegator) msg).getDelegator();
			}
			if (msg instanceof AxiomSoapMessage) {
				AxiomSoapMessage amsg = (AxiomSoapMessage)msg;
				try {
					OMOutputFormat outputFormat = (OMOutputFormat)getOutputFormatMethod.invoke(amsg, (Object[])null);
					outputFormat.setContentType(contentTypes.get(transId));
					amsg.setOutputFormat(outputFormat);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return true;
		}
		return true;
	}

	public boolean handleResponse(MessageContext messageContext)
			throws WebServiceClientException {
		return true;
	}

	public boolean handleFault(MessageContext messageContext)
			throws WebServiceClientException {
		return true;
	}

	public void afterCompletion(MessageContext messageContext, Exception ex)
			throws WebServiceClientException {
		
	}

	public void setContentTypes(Map<String, String> contentTypes) {
		this.contentTypes = contentTypes;
	}

	public void setTransactionIdName(String transactionIdName) {
		this.transactionIdName = transactionIdName;
	}
}
