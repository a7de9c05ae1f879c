/*
 * Runs commands in order until one returns true or throws, then hands control to the terminators
 * split off from the same list. setCommands moves every Terminator into its own list, keeping
 * their order. execute runs the terminators with or without the caught exception, stopping at the
 * first that returns true, and then rethrows any saved exception. Commands and terminators receive
 * the chain's own setting, not the safeSetting argument.
 */
package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of {@link com.melvitix.pe.chain.Chain}.
 *
 */
public class ChainImpl implements Chain {
	private List commands;
	private List terminators;
	private Map setting;

	public List getCommands() {
		return commands;
	}

	public void setCommands(List list) {

		this.commands = list;
		terminators = new ArrayList(1);
		for (Iterator it = commands.iterator(); it.hasNext();) {
			Command command = (Command) it.next();
			if (command instanceof Terminator) {
				terminators.add(command);
			}
		}
		// This mutates the caller's list, so the list passed in must be modifiable.
		this.commands.removeAll(terminators);
	}

	public Map getSetting() {
		return setting;
	}

	public void setSetting(Map map) {

		this.setting = map;
	}

	public boolean execute(Context context, Map safeSetting)
			throws PeException {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		boolean saveResult = false;
		Exception saveException = null;
		// With commands A, B and C, where A returns false and B returns true, C is skipped and
		// execute returns true. An empty list returns false.
		for (Iterator it = commands.iterator(); it.hasNext();) {
			Command command = (Command) it.next();
			try {
				saveResult = command.execute(context, setting);
				if (!saveResult) {
					continue;
				} else {
					break;
				}
			} catch (Exception e) {
				saveException = e;
				break;
			}
		}

		if (saveException != null) {
			// if command throws an exception, let it be
			// processed by Terminator
			for (Iterator it = terminators.iterator(); it.hasNext();) {
				Terminator command = (Terminator) it.next();
				// A terminator returning true stops the remaining terminators but does not
				// suppress the rethrow below.
				boolean result = command.execute(context, setting, saveException);
				if (result) {
					break;
				}
			}
		} else {
			// run the Terminators in order until one returns true
			for (Iterator it = terminators.iterator(); it.hasNext();) {
				Terminator command = (Terminator) it.next();
				boolean result = command.execute(context, setting);
				if (result) {
					break;
				}
			}
		}
		if (saveException != null) {
			if (saveException instanceof PeException) {
				throw (PeException) saveException;
			} else if (saveException instanceof RuntimeException) {
				throw (RuntimeException) saveException;
			} else {
				// Checked exceptions that are not PeException are wrapped so that the method's
				// throws clause holds.
				throw new PeException(saveException);
			}
		}
		return saveResult;
	}
}
