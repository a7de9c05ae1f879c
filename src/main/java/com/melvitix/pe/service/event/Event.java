/*
 * Contract for an event: identity, origin, routing target, numeric kind and payload.
 */
package com.melvitix.pe.service.event;

import java.util.UUID;

public interface Event {
	
	public UUID getUUID();
	
	public Object getSource();
	
	public Object getTarget();
	
	public int getType();
	
	public Object getData();
}
