package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.core.Context;

/**
 * Turns an exception of a transaction into data of its context.
 */
public interface InvokerExceptionHandler {
	public void handleException(Exception e, Context context);
}
