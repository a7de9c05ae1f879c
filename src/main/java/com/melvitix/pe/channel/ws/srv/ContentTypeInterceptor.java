/*
 * Response-side endpoint interceptor that changes the content type written for an Axiom SOAP
 * response. It reads the payload stored on the response and takes the value under the configured
 * transaction id key. It maps that id through contentTypes and, if a type is found, sets it on the
 * message's output format, which it reaches through a private getter looked up by reflection in
 * the static block. Requests and completion pass through without action, and no header is claimed
 * as understood.
 */
package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.channel.ws.MessagePayloadAware;
import com.melvitix.pe.channel.ws.SoapMessageDelegator;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.om.OMOutputFormat;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.soap.server.SoapEndpointInterceptor;

/**
 * Sets the content type of the response message, chosen by the
 * _transactionId attribute of the response payload.
 */
public class ContentTypeInterceptor implements SoapEndpointInterceptor {

	private static Method getOutputFormatMethod = null;

	static {
		try {
			getOutputFormatMethod = AxiomSoapMessage.class.getDeclaredMethod(
					"getOutputFormat", (Class[]) null);
			getOutputFormatMethod.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keys are transaction ids from the response payload and values are the content type strings
	 * to set; an id with no entry leaves the response untouched.
	 */
	private Map<String, String> contentTypes = new HashMap<String, String>();
	private String transactionIdName = "_transactionId";

	public boolean handleRequest(MessageContext messageContext, Object endpoint)
			throws Exception {
		return true;
	}

	public boolean handleResponse(MessageContext messageContext,
			Object endpoint) throws Exception {
		WebServiceMessage msg = messageContext.getResponse();
		Object playload = null;
		if (msg instanceof MessagePayloadAware) {
			playload = ((MessagePayloadAware) msg).getPayload();
		}
		if (playload == null)
			return true;
		if (playload instanceof Map && msg instanceof SoapMessage) {
			SoapMessage soap = (SoapMessage) msg;
			Map req = (Map) playload;
			// The value under this key must be a String; any other type fails the cast with
			// ClassCastException.
			String transId = (String) req.get(transactionIdName);
			if (transId == null) {
				return true;
			}
			String contentType = this.contentTypes.get(transId);
			if (contentType == null)
				return true;

			// Unwraps a delegating message so that the Axiom check below sees the underlying
			// message.
			if (soap instanceof SoapMessageDelegator) {
				soap = ((SoapMessageDelegator) soap).getDelegator();
			}

			if (soap instanceof AxiomSoapMessage) {
				AxiomSoapMessage axiomMessage = (AxiomSoapMessage) soap;
				try {
					// The current format is fetched so its other settings are kept; only the
					// content type is replaced before the format is set back on the message.
					OMOutputFormat outputFormat = (OMOutputFormat) getOutputFormatMethod
							.invoke(axiomMessage, (Object[]) null);

					outputFormat.setContentType(contentTypes.get(transId));
					axiomMessage.setOutputFormat(outputFormat);
				} catch (Exception e) {
					throw new Exception("marshing error", e);
				}
			}
		}
		return true;
	}

	public boolean handleFault(MessageContext messageContext, Object endpoint)
			throws Exception {
		// Returning false tells Spring-WS to stop processing further interceptors for a fault
		// response.
		return false;
	}

	public void afterCompletion(MessageContext messageContext, Object endpoint,
			Exception ex) throws Exception {

	}

	public boolean understands(SoapHeaderElement header) {
		return false;
	}

	public void setContentTypes(Map<String, String> contentTypes) {
		this.contentTypes = contentTypes;
	}

	public void setTransactionIdName(String transactionIdName) {
		this.transactionIdName = transactionIdName;
	}
}
