package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;

import java.util.Map;

public interface Terminator extends Command {
	/**
	 * Gets the exception that stopped the chain, or null. Returning true skips later terminators.
	 */
	public boolean execute(Context context, Map setting,
			Exception exceptionHappened);
}
