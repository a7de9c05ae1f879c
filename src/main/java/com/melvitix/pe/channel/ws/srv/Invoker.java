package com.melvitix.pe.channel.ws.srv;

import java.util.Map;

/**
 * Runs the transaction for an unmarshalled request and returns the response data.
 */
public interface Invoker {
	public Map invoke(Map data) throws Exception;
}
