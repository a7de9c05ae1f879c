/*
 * Base event that takes its source from java.util.EventObject and carries a UUID, random unless
 * one is supplied.
 */
package com.melvitix.pe.service.event;

import java.util.UUID;

public abstract class EventObject extends java.util.EventObject implements Event {

	private UUID uuid;

	public EventObject(Object source) {
		super(source);
		this.uuid = UUID.randomUUID();
	}

	public EventObject(Object source, UUID uuid) {
		super(source);
		this.uuid = uuid;
	}

	public UUID getUUID() {
		return this.uuid;
	}
}
