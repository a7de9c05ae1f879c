package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.MessagePayloadAware;

import java.io.IOException;
import java.net.URI;

import javax.xml.transform.TransformerException;

import org.springframework.oxm.Marshaller;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.client.WebServiceTransformerException;
import org.springframework.ws.client.WebServiceTransportException;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.TransportException;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.DefaultTransportContext;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.support.TransportUtils;

/**
 * A WebServiceTemplate that also sends one-way messages: the request is sent and the transport's
 * status checked, no reply message is read.
 */
public class WebServiceTemplate2 extends WebServiceTemplate {

	public WebServiceTemplate2(WebServiceMessageFactory messageFactory) {
		super(messageFactory);
	}

	public void marshalSend(Object requestPayload) {
		marshalSend(getDefaultUri(), requestPayload, null);
	}

	public void marshalSend(String uri, Object requestPayload) {
		marshalSend(uri, requestPayload, null);
	}

	/**
	 * Marshals the payload into the request (and hands it to a MessagePayloadAware message), runs
	 * the callback, then sends one-way.
	 */
	public void marshalSend(String uri, final Object requestPayload,
			final WebServiceMessageCallback requestCallback) {
		send(uri, new WebServiceMessageCallback() {
			public void doWithMessage(WebServiceMessage request) throws IOException,
					TransformerException {
				if (request instanceof MessagePayloadAware)
					((MessagePayloadAware) request).setPayload(requestPayload);
				if (requestPayload != null) {
					Marshaller marshaller = getMarshaller();
					if (marshaller == null)
						throw new IllegalStateException(
								"No marshaller registered. Check configuration of WebServiceTemplate.");
					MarshallingUtils.marshal(marshaller, requestPayload, request);
				}
				if (requestCallback != null)
					requestCallback.doWithMessage(request);
			}
		});
	}

	/**
	 * Sends the message the callback writes to the URI, through the client interceptors' request
	 * handling, without reading a reply; a transport error (e.g. HTTP 500) is thrown.
	 */
	public void send(String uri, WebServiceMessageCallback requestCallback) {
		TransportContext previous = TransportContextHolder.getTransportContext();
		WebServiceConnection connection = null;
		try {
			connection = createConnection(URI.create(uri));
			TransportContextHolder.setTransportContext(new DefaultTransportContext(connection));
			MessageContext messageContext = new DefaultMessageContext(getMessageFactory());
			if (requestCallback != null)
				requestCallback.doWithMessage(messageContext.getRequest());
			ClientInterceptor[] interceptors = getInterceptors();
			if (interceptors != null) {
				for (int i = 0; i < interceptors.length; i++) {
					if (!interceptors[i].handleRequest(messageContext))
						return;
				}
			}
			if (sentMessageTracingLogger.isTraceEnabled())
				sentMessageTracingLogger.trace("Sent one-way request [" + messageContext.getRequest() + "]");
			connection.send(messageContext.getRequest());
			if (hasError(connection, messageContext.getRequest()))
				handleError(connection, messageContext.getRequest());
		} catch (TransportException ex) {
			throw new WebServiceTransportException("Could not use transport: " + ex.getMessage());
		} catch (TransformerException ex) {
			throw new WebServiceTransformerException("Transformation error: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new WebServiceIOException("I/O error: " + ex.getMessage(), ex);
		} finally {
			TransportUtils.closeConnection(connection);
			TransportContextHolder.setTransportContext(previous);
		}
	}
}
