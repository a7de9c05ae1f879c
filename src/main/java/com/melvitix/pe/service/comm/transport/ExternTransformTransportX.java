/*
 * Formats a request map into bytes with a named transformer, sends them through a wrapped
 * transport and parses the returned byte array with a second named transformer, using the request
 * map as context for both. Each call takes a sequence number from a counter shared by all calls on
 * the instance, and every configured listener sees the outgoing payload through onSend before the
 * send and the raw response through onRcv after it, both tagged with that number.
 */
package com.melvitix.pe.service.comm.transport;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.TrafficListener;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExternTransformTransportX implements Transport {
	private TransformerFactoryInterface transformerFactory;
	private String formatName = "externPacket";
	private String parseName = "externPacket";
	private Transport transport;
	private List trafficListeners;

	/**
	 * Starts at 0 and is read and incremented under the instance lock, so concurrent submits never
	 * get the same number and a listener can match each response to its request.
	 */
	private long globalCounter = 0;

	public Object submit(Object input) throws CommunicationException {
		try {
			Transformer formater = transformerFactory.getTransformer(formatName);
			Object toSend = formater.format(input, (Map) input);

			long counter;
			synchronized (this) {
				counter = globalCounter++;
			}
			// A null listener list skips notification; otherwise listeners are called in list
			// order.
			if (trafficListeners != null) {
				for (Iterator it = trafficListeners.iterator(); it.hasNext();) {
					TrafficListener tl = (TrafficListener) it.next();
					tl.onSend(counter, toSend, input, formatName);
				}
			}

			Object result = transport.submit(toSend);

			if (trafficListeners != null) {
				for (Iterator it = trafficListeners.iterator(); it.hasNext();) {
					TrafficListener tl = (TrafficListener) it.next();
					tl.onRcv(counter, result, input, parseName);
				}
			}

			InputStream in = new ByteArrayInputStream((byte[]) result);

			Transformer parser = transformerFactory.getTransformer(parseName);

			return parser.parse(in, (Map) input);
		} catch (TransformException e) {
			throw new CommunicationException(e.getMessageKey(), e);
		}
	}

	public void setTransformerFactory(TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public void setParseName(String parseName) {
		this.parseName = parseName;
	}

	public void setTrafficListeners(List trafficListeners) {
		this.trafficListeners = trafficListeners;
	}

}
