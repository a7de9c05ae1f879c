package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

public interface Command {

	/**
	 * Returning true tells a ChainImpl to skip the remaining commands.
	 */
	public boolean execute(Context context, Map setting)
			throws PeException;
}
