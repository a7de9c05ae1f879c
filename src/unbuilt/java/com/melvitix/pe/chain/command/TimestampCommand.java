/*
 * Logs how many milliseconds have passed since the context's timestamp, tagged with the
 * transaction id.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimestampCommand implements Command {
	private Log log = LogFactory.getLog(getClass());

	/**
	 * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
	 */
	public boolean execute(Context context, Map params) throws PeException {
		long now = System.currentTimeMillis();
		// This is wall-clock time: a context timestamp at 1000 ms and a current time of 1250 ms
		// log an elapsed value of 250.
		long elapsed = now - context.getTimestamp().getTime();
		log.info(new StringBuffer("elapsed time for ").append(context.getTransactionId()).append(" is : ").append(
				elapsed).toString());
		return false;
	}

}
