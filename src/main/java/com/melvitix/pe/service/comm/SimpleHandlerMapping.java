/*
 * Returns the Handler mapped to a host name, falls back to the entry under '*', and throws
 * IllegalArgumentException when neither exists.
 */
package com.melvitix.pe.service.comm;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleHandlerMapping implements HandlerMapping{
	private static Log log = LogFactory.getLog(SimpleHandlerMapping.class);
	
	private Map handlers;

	public void setHandlers(Map handlers) {
		this.handlers = handlers;
	}
	public Handler getHandler(String host) {
		Handler handler = null;
		if (this.handlers != null) {
			// First, try to get exactly by host:
			handler = (Handler) this.handlers.get(host);
			if (handler == null) {
				// Second, fall back to the wildcard handler:
				handler = (Handler) this.handlers.get("*");
				if (handler != null && log.isDebugEnabled()) {
					log.debug("found handler by *.");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("found handler by" + host + ".");
				}
			}
		}
		// Also reached when no map was set, so a missing map fails the same way as a missing key.
		if (handler == null) {
			log.error("no handler found, you must define handler first.");
			throw new IllegalArgumentException("no handler found.");
		}
		return handler;
	}
}
