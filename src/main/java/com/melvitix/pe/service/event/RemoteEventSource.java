/*
 * Holds an address and a source object set at construction, exposes them through getters and
 * prints both in toString.
 */
package com.melvitix.pe.service.event;

public class RemoteEventSource {
	private Object address;
	private Object source;

	public RemoteEventSource(Object address, Object source) {
		this.address = address;
		this.source = source;
	}

	public Object getAddress() {
		return address;
	}

	public Object getSource() {
		return source;
	}

	public String toString() {
		return "RemoteEventSource: " + address + ", " + source;
	}
}
