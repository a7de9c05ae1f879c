/*
 * Carries an input stream and an output stream fixed at construction, together with a mutable map
 * of named attributes. getAttributes returns that same map, so changes made through it show up in
 * getAttribute.
 */
package com.melvitix.pe.service.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AbstractChannel implements Channel {
	private InputStream inputStream;
	private OutputStream outputStream;
	private Map attributes;

	public AbstractChannel(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		// The map starts with capacity 2 because channels are expected to carry only a few
		// attributes.
		this.attributes = new HashMap(2);
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	public Map getAttributes() {
		return this.attributes;
	}

	public void setAttribute(String name, Object attribute) {
		this.attributes.put(name, attribute);
	}

	public Object getAttribute(String name) {
		return this.attributes.get(name);
	}
}
