/*
 * Contract for delivering events and adding or removing the listeners that receive them.
 */
package com.melvitix.pe.service.event;

public interface EventDispatcher {


	public void dispatch(Event event);
	
	public void register(EventListener eventlistener);
	
	public void unRegister(EventListener eventlistener);
}
