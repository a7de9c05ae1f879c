package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.Map;

public abstract class AbstractTerminator implements Terminator {
	/**
	 * Terminators are called through the three-argument form. This Command form always throws.
	 */
	public boolean execute(Context context, Map setting)
			throws PeException {
		throw new PeRuntimeException("system.unsupported_method");
	}
}
