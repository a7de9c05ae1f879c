/*
 * Defines a two-way connection as an input stream, an output stream and a map of named attributes.
 */
package com.melvitix.pe.service.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract interface Channel {
	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();

	public abstract Map getAttributes();

	public abstract void setAttribute(String paramString, Object paramObject);

	public abstract Object getAttribute(String paramString);
}
