/*
 * Writes WS-Addressing headers onto outgoing SOAP requests and copies addressing values from
 * replies into the result map. marshal reads the operation QName that the request map holds under
 * "QNameMapping.current". It asks the ServiceManager whether that operation uses addressing and
 * for its WSAddressingHead, then has the AddressingVersion write the built
 * MessageAddressingProperties. unmarshal reads the reply's properties back through the same
 * AddressingVersion. The ServiceManager must be injected before marshal runs, since marshal calls
 * it without a null check.
 */
package com.melvitix.pe.channel.ws.client;

import com.melvitix.pe.channel.ws.SOAPHeaderMarshaller;
import com.melvitix.pe.channel.ws.ServiceManager;
import com.melvitix.pe.channel.ws.ServiceManagerAware;
import com.melvitix.pe.channel.ws.soap.addressing.ExtendAddress10;
import com.melvitix.pe.channel.ws.soap.addressing.client.WSAddressingHead;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.addressing.core.EndpointReference;
import org.springframework.ws.soap.addressing.core.MessageAddressingProperties;
import org.springframework.ws.soap.addressing.version.AddressingVersion;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;

/**
 * @class Addressing10SoapHeaderMarshaller
 * @description 出参写wsa addressing节点的marshaller
 */
public class Addressing10SoapHeaderMarshaller implements SOAPHeaderMarshaller, ServiceManagerAware {

	/**
	 * Request-map key whose value, when present, becomes the outgoing MessageID; unmarshal stores
	 * a reply's RelatesTo under the same key, so a caller sees which request the reply answers.
	 */
	public static final String MESSAGE_ID = "_MessageId";
	private ServiceManager serviceManager;
	private AddressingVersion addressingVersion = new ExtendAddress10();

	private URI toURI(String uri) throws URISyntaxException {
		return uri == null ? null : new URI(uri);
	}

	private EndpointReference toEndpointReference(String uri) throws URISyntaxException {
		URI u = toURI(uri);
		return u == null ? null : new EndpointReference(u);
	}

	public void marshal(Object graph, SoapMessage message) throws IOException {
		// A null payload, or a payload with no current operation QName, writes no headers; any
		// non-null payload must be a Map or the cast fails.
		if (graph == null) return;
		Map<?, ?> requestData = (Map<?, ?>)graph;
		QName alias = (QName)requestData.get("QNameMapping.current");
		if (alias == null) return;
		if (serviceManager.isUseAddressing(alias)) {
			WSAddressingHead address = serviceManager.getWsAddressingHead(alias);
			if (address != null) {
				try {
					URI to = toURI(address.getTo()); //To
					// With no To configured, the destination URI of the current transport
					// connection is used; if that cannot be read, To stays null.
					if (to == null) {
						TransportContext transportContext = TransportContextHolder.getTransportContext();
						if (transportContext != null && transportContext.getConnection() != null) {
							try {
								to = transportContext.getConnection().getUri();
							} catch (URISyntaxException e) {
								//忽略To获取异常
							}
						}
					}
					
					URI action = toURI(address.getAction());
					EndpointReference from = null;
					if (address.getFrom() != null) {
						from = toEndpointReference(address.getFrom()); //FromEndpointReference
					}
					EndpointReference replyTo = null;
					if (address.getReplyTo() != null) {
						replyTo = toEndpointReference(address.getReplyTo()); //ReplyTo EndpointReference
					}
					EndpointReference faultTo = null;
					if (address.getFaultTo() != null) {
						faultTo = toEndpointReference(address.getFaultTo()); //FaultTo EndpointReference
					}
					// A per-request id in the payload wins over the configured one: payload
					// {"_MessageId": "urn:a"} with head id "urn:b" sends MessageID urn:a.
					URI messageId = toURI((String)requestData.get(MESSAGE_ID)); //MessageID
					if (messageId == null) {
						messageId = toURI(address.getMessageId());
					}
					MessageAddressingProperties props = new MessageAddressingProperties(to, from, replyTo, faultTo, action, messageId);
					addressingVersion.addAddressingHeaders(message, props);
				} catch (URISyntaxException e) {
					// Any malformed configured or per-request URI aborts header writing as an
					// IOException.
					throw new IOException(e);
				}
			}
		}
	}

	public void unmarshal(Object result, SoapMessage soapMessage) throws IOException {
		MessageAddressingProperties props = addressingVersion.getMessageAddressingProperties(soapMessage);
		if (props != null) {
			// The reply's own MessageID is kept under "_RCV_MessageId", apart from MESSAGE_ID;
			// only Map results receive either value.
			URI pessageId = props.getMessageId();
			if (pessageId != null) {
				if (result instanceof Map<?, ?>) {
					((Map)result).put("_RCV_MessageId", pessageId.toString());
				}
			}
			URI relatesTo = props.getRelatesTo();
			if (relatesTo != null) { //relates to
				if (result instanceof Map<?, ?>) {
					((Map)result).put(MESSAGE_ID, relatesTo.toString());
				}
			}
		}
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	/**
	 * @param addressingVersion 设置WS-Addressing版本号
	 */
	public void setAddressingVersion(AddressingVersion addressingVersion) {
		this.addressingVersion = addressingVersion;
	}

}
