/*
 * Web service template that, besides marshalling the body, passes the request payload to a
 * SoapHeaderMarshaller that writes into the SOAP header's Result. It also hands the reply header's
 * Source to that marshaller for reading into the unmarshalled result. Only marshalSendAndReceive
 * is overridden here. The request callback runs body marshalling, then the caller's callback, then
 * header writing.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.databinding.sdo.SoapHeaderMarshaller;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.support.MarshallingUtils;

/**
 * @class SoapHeaderWebServiceTemplate
 * @description 带SoapHeader的Spring WebService Template
 */
public class SoapHeaderWebServiceTemplate extends WebServiceTemplate2 {
	
	/**
	 * Null until set; with none, header steps are skipped in both directions.
	 */
	private SoapHeaderMarshaller soapHeaderMarshaller;
	
	public SoapHeaderWebServiceTemplate(WebServiceMessageFactory messageFactory) {
		super(messageFactory);
	}

	public Object marshalSendAndReceive(String uri, final Object requestPayload,
			final WebServiceMessageCallback requestCallback) {
		return sendAndReceive(uri, new WebServiceMessageCallback() {
			public void doWithMessage(WebServiceMessage request)
					throws IOException, TransformerException {
				// A null payload skips body marshalling, the caller's callback and header writing.
				if (requestPayload != null) {
					Marshaller marshaller = getMarshaller();
					if (marshaller == null) {
						throw new IllegalStateException("No marshaller registered. Check configuration of WebServiceTemplate.");
					}
					MarshallingUtils.marshal(marshaller, requestPayload, request);
					if (requestCallback != null) {
						requestCallback.doWithMessage(request);
					}
					if (soapHeaderMarshaller != null && request instanceof SoapMessage) {
						// Headers are written last, so the caller's callback runs on a message
						// whose header the marshaller has not yet filled.
						soapHeaderMarshaller.marshal(requestPayload, ((SoapMessage)request).getSoapHeader().getResult());
					}
				}
			}
		}, new WebServiceMessageExtractor() {
			public Object extractData(WebServiceMessage response) throws IOException {
				// A missing unmarshaller is only detected once a reply has arrived.
				Unmarshaller unmarshaller = getUnmarshaller();
				if (unmarshaller == null) {
					throw new IllegalStateException("No unmarshaller registered. Check configuration of WebServiceTemplate.");
				}
				Object result = MarshallingUtils.unmarshal(unmarshaller, response);
				if (soapHeaderMarshaller != null && response instanceof SoapMessage) {
					// A Map result keeps the reply element the unmarshaller put under
					// "QNameMapping.current": the service's output header is kept under it. Only a
					// result without one gets the request's.
					if (result instanceof Map && requestPayload instanceof Map
							&& !((Map)result).containsKey("QNameMapping.current")) {
						((Map)result).put("QNameMapping.current", ((Map)requestPayload).get("QNameMapping.current"));
					}
					// A reply without a header element skips header reading, and the body result
					// is returned with at most the QName entry added.
					if (((SoapMessage)response).getSoapHeader() != null)
						soapHeaderMarshaller.unmarshal(result, ((SoapMessage)response).getSoapHeader().getSource());
				}
				return result;
			}
		});
	}

	public void setSoapHeaderMarshaller(SoapHeaderMarshaller soapHeaderMarshaller) {
		this.soapHeaderMarshaller = soapHeaderMarshaller;
	}
	
}
