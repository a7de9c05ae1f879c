/*
 * Forwards locally raised events to remote targets through a Transport, as a map of plain values.
 * Events whose source is a RemoteEventSource are returned untouched, so they are not sent back
 * out. The agent registers with the dispatcher as soon as both the id and the dispatcher are set,
 * whichever setter runs last.
 */
package com.melvitix.pe.service.event.support;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.service.event.RemoteEventSource;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMIRemoteEventAgent implements EventListener {
	
	private Transport multiTargetRMIClient;

	public void setMultiTargetRMIClient(Transport multiTargetRMIClient) {
		this.multiTargetRMIClient = multiTargetRMIClient;
	}

	private Log log = LogFactory.getLog(getClass());

	private Object id[];

	private EventDispatcher dispatcher;

	public Event post(Event event) {
		if (event.getSource() instanceof RemoteEventSource) {
			if (log.isDebugEnabled())
				log.debug("ignore remote event: " + event);
			return event;
		}

		// The source is sent as its toString text and the type is boxed as an Integer, while
		// target and data go as they are.
		Map map = new HashMap();
		map.put("EventSource", event.getSource().toString());
		map.put("EventType", new Integer(event.getType()));
		map.put("EventTarget", event.getTarget());
		map.put("EventData", event.getData());

		try {
			multiTargetRMIClient.submit(map);
		} catch (Exception e) {
			log.error("post_event_failed", e);
			throw new PeRuntimeException("pe.fatal_system_error", e);
		}

		return null;
	}

	public Object getId() {
		return this.id;
	}

	public void setId(Object value) {
		// Splits on commas only, so "a, b" yields "a" and " b" with its leading space, and
		// duplicates are kept.
		this.id = ((String) value).split(",");
		if (dispatcher != null) {
			dispatcher.register(this);
		}
	}

	public void setEventDispatcher(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		if (id != null) {
			dispatcher.register(this);
		}
	}
}
