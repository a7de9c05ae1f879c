/*
 * Prints the Context's transaction id, timestamp and data map to standard output and changes
 * nothing.
 */
package com.melvitix.pe.service.schedule.batch;

import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class HelloAction implements Action, Executable {

	public void execute(Context context) throws PeException {
		System.out.println("dump context:");
		System.out.println("transCode: " + context.getTransactionId());
		System.out.println("timestamp: " + context.getTimestamp());
		// The map appears in its toString form.
		System.out.println("data: " + context.getDataMap());
	}

}
