/*
 * Payload endpoint that moves SOAP header data between messages and Map payloads. On a request
 * with a SOAP header, it checks whether any header element is understood by the addressing
 * version, which is an ExtendAddress10 by default. If so, the MessageID is copied into a Map
 * request as "_RCV_MessageId" and the RelatesTo as "_MessageId". Otherwise a configured header
 * marshaller unmarshals the header into the request object. On the response, the response object
 * is stored as the message payload, and the header marshaller writes response headers when both
 * request and response are Maps.
 */
package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.channel.ws.MessagePayloadAware;
import com.melvitix.pe.channel.ws.SOAPHeaderMarshaller;
import com.melvitix.pe.channel.ws.soap.addressing.ExtendAddress10;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.springframework.oxm.MarshallingFailureException;
import org.springframework.oxm.XmlMappingException;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapHeaderException;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.addressing.core.MessageAddressingProperties;
import org.springframework.ws.soap.addressing.version.AddressingVersion;

/**
 * Copies WS-Addressing message ids into the request map, or unmarshals the
 * SOAP header into it; marshals the SOAP header of the response.
 */
public class ExtendMarshallingPayloadEndpoint extends MarshallingPayloadEndpoint {
	/**
	 * The default parser also fills RelatesTo, which onUnmarshalRequest copies into the request
	 * map as "_MessageId".
	 */
	private AddressingVersion version = new ExtendAddress10();
	private SOAPHeaderMarshaller soapHeaderMarshaller;

	protected boolean onUnmarshalRequest(MessageContext messageContext,
			Object requestObject) throws Exception {
		WebServiceMessage request = messageContext.getRequest();

		if (request instanceof SoapMessage) {
			SoapMessage message = (SoapMessage) request;
			if (message.getSoapHeader() != null) {
				if (supports(this.version, message)) {
					MessageAddressingProperties requestMap = this.version
							.getMessageAddressingProperties(message);
					// A non-Map request object receives nothing from the addressing headers, even
					// though they were parsed.
					if (requestObject instanceof Map) {
						URI messageId = requestMap.getMessageId();
						if (messageId != null)
							((Map) requestObject).put("_RCV_MessageId", messageId.toString());

						URI relatesTo = requestMap.getRelatesTo();
						if (relatesTo != null) {
							((Map) requestObject).put("_MessageId",
									relatesTo.toString());
						}
					}
				} else if (soapHeaderMarshaller != null)
					soapHeaderMarshaller.unmarshal(requestObject, message);
			}
		}

		return true;
	}

	private boolean supports(AddressingVersion version, SoapMessage request) {
		SoapHeader header = request.getSoapHeader();
		if (header != null) {
			// One understood element is enough; the remaining elements are not inspected.
			Iterator iterator = header.examineAllHeaderElements();
			while (iterator.hasNext()) {
				SoapHeaderElement headerElement = (SoapHeaderElement) iterator
						.next();
				if (version.understands(headerElement)) {
					return true;
				}
			}
		}
		return false;
	}

	protected void onMarshalResponse(MessageContext messageContext,
			Object requestObject, Object responseObject) {
		WebServiceMessage response = messageContext.getResponse();
		// Stores the response object on the message for later readers of the payload, such as
		// ContentTypeInterceptor and ExtendUuidMessageIdStrategy.
		if (response instanceof MessagePayloadAware) {
			((MessagePayloadAware) response).setPayload(responseObject);
		}
		if (response instanceof SoapMessage) {
			SoapMessage message = (SoapMessage) response;
			if (soapHeaderMarshaller != null) {
				try {
					// Header marshalling happens only when both request and response are Maps. The
					// response's "QNameMapping.current" is the reply element the marshaller wrote,
					// under which the service's output headers are kept.
					if ((requestObject instanceof Map)
							&& ((responseObject instanceof Map))) {
						soapHeaderMarshaller.marshal(responseObject, message);
					}
				} catch (SoapHeaderException e) {
					// All three failure types are wrapped the same way, as a Spring OXM
					// marshalling failure.
					throw new MarshallingFailureException("marshing error", e);
				} catch (XmlMappingException e) {
					throw new MarshallingFailureException("marshing error", e);
				} catch (IOException e) {
					throw new MarshallingFailureException("marshing error", e);
				}
			}
		}
	}

	public void setVersion(AddressingVersion version) {
		this.version = version;
	}

	public void setSoapHeaderMarshaller(SOAPHeaderMarshaller soapHeaderMarshaller) {
		this.soapHeaderMarshaller = soapHeaderMarshaller;
	}
}
