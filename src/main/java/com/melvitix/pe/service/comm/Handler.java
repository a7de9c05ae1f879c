/*
 * Processes one Channel, and may throw any exception.
 */
package com.melvitix.pe.service.comm;

public abstract interface Handler {
	public abstract void handle(Channel paramChannel) throws Exception;
}
