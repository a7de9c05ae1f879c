/*
 * Chooses the outgoing WS-Addressing message id from the message's payload when the message
 * exposes one and it is a Map, taking its "_MessageId" entry. Otherwise it falls back to the
 * parent's UUID-based id.
 */
package com.melvitix.pe.channel.ws.soap.addressing;

import com.melvitix.pe.channel.ws.MessagePayloadAware;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.addressing.messageid.UuidMessageIdStrategy;

/**
 * get MessageId from payload
 */
public class ExtendUuidMessageIdStrategy extends UuidMessageIdStrategy {

	public URI newMessageId(SoapMessage message) {
		if (message instanceof MessagePayloadAware) {
			Object obj = ((MessagePayloadAware) message).getPayload();
			if (obj instanceof Map) {
				try {
					// A Map payload without a "_MessageId" entry yields null here, not the UUID
					// fallback.
					return toURI(((Map) obj).get("_MessageId"));
				} catch (URISyntaxException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return super.newMessageId(message);
	}

	private URI toURI(Object obj) throws URISyntaxException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof URI) {
			return (URI) obj;
		}
		if (obj instanceof String) {
			return URI.create((String) obj);
		} else {
			// Other values go through their string form. URI.create reports malformed text as
			// IllegalArgumentException, not as URISyntaxException.
			return URI.create(String.valueOf(obj));
		}
	}
}
