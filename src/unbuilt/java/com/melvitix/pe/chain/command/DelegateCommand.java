/*
 * Hands the whole context to the template held by the transaction config, then returns false
 * whatever the template did.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

public class DelegateCommand implements Command {
	/**
	 * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context, java.util.Map)
	 */
	public boolean execute(Context context, Map params) throws PeException {
		context.getTransactionConfig().getTemplate().execute(context);
		return false;
	}
}
