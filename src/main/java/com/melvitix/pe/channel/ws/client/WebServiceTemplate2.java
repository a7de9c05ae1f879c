package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.MessagePayloadAware;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.springframework.oxm.Marshaller;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.support.MarshallingUtils;

/**
 * A WebServiceTemplate that also sends one-way messages: the request is sent and no reply data is
 * extracted.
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
	 * Sends the message the callback writes to the URI; a one-way reply (HTTP 202, no body) is
	 * not read, a fault or transport error is thrown.
	 */
	public void send(String uri, WebServiceMessageCallback requestCallback) {
		sendAndReceive(uri, requestCallback, new WebServiceMessageExtractor<Object>() {
			public Object extractData(WebServiceMessage response) {
				return null;
			}
		});
	}
}
