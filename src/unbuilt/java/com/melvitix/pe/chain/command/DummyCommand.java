/*
 * Command that reads nothing, changes nothing and always returns false, whatever context or params
 * it is given.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

public class DummyCommand implements Command {
	/**
	 * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
	 */
	public boolean execute(Context context, Map params) throws PeException {
		return false;
	}
}
