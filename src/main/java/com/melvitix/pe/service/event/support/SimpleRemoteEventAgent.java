/*
 * Forwards locally raised events to remote hosts by submitting the Event object itself through a
 * Transport, and skips events whose source is a RemoteEventSource. A PeException from the
 * transport is logged and rethrown as a fatal PeRuntimeException. Registration with the dispatcher
 * happens once both id and dispatcher are set, in either order.
 */
package com.melvitix.pe.service.event.support;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.service.event.RemoteEventSource;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleRemoteEventAgent implements EventListener {

	private Transport transport;

	private Log log = LogFactory.getLog(getClass());

	private Object id[];

	private EventDispatcher dispatcher;

	public Event post(Event event) {
		if (event.getSource() instanceof RemoteEventSource) {
			if (log.isDebugEnabled())
				log.debug("ignore remote event: " + event);
			return event;
		}

		try {
			// A null result is taken as success, and any other value becomes the argument of the
			// unreachable-host error.
			Object result=transport.submit(event);
			if(result!=null){
				throw new PeRuntimeException("peservice.can_not_reach_host",new Object[]{result});
			}
		} catch (PeException e) {
			log.error("post_event_failed", e);
			throw new PeRuntimeException("pe.fatal_system_error", e);
		}

		return null;
	}

	public Transport getTransport() {
		return transport;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public Object getId() {
		return this.id;
	}

	/**
	 * Parses ids as AbstractEventListener does, splitting on commas and spaces without duplicates.
	 * If a dispatcher is already present, each call registers this agent with it again.
	 */
	public void setId(Object value) {
		Set set=new HashSet();
		StringTokenizer token = new StringTokenizer((String) value,", ");
		while(token.hasMoreTokens()){
			set.add(token.nextToken());
		}
		this.id=set.toArray();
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
