package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface Executable {
	/**
	 * Single-step entry point; failures surface as PeException.
	 */
	public void execute(Context context) throws PeException;
}
