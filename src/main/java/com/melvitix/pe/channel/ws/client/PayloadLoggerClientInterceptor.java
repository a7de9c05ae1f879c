/*
 * Client interceptor that, at debug level, writes each SOAP request, response and fault to the log
 * as UTF-8 text; every handler returns true, so logging never stops the exchange.
 */
package com.melvitix.pe.channel.ws.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;

public class PayloadLoggerClientInterceptor implements ClientInterceptor {

	private static Log logger = LogFactory.getLog(PayloadLoggerClientInterceptor.class);
	
	public boolean handleRequest(MessageContext messageContext)
			throws WebServiceClientException {
		// The message is serialised only when debug is on, and any failure is swallowed so logging
		// never breaks the call.
		try {
			if (logger.isDebugEnabled()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getRequest().writeTo(out);
				logger.debug("soap request:" + out.toString("UTF-8"));
			}
		} catch (Exception e) {
		}
		return true;
	}

	public boolean handleResponse(MessageContext messageContext)
			throws WebServiceClientException {
		try {
			// hasResponse guards an exchange with no reply; only IOException is caught here,
			// unlike in handleRequest.
			if (messageContext.hasResponse() && logger.isDebugEnabled()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getResponse().writeTo(out);
				logger.debug("soap response:" + out.toString("UTF-8"));
			}
		} catch (IOException e) {
		}
		return true;
	}

	public boolean handleFault(MessageContext messageContext)
			throws WebServiceClientException {
		try {
			if (messageContext.hasResponse() && logger.isDebugEnabled()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				messageContext.getResponse().writeTo(out);
				logger.debug("soap fault:" + out.toString("UTF-8"));
			}
		} catch (IOException e) {
		}
		return true;
	}

	public void afterCompletion(MessageContext messageContext, Exception ex)
			throws WebServiceClientException {
	}

}
