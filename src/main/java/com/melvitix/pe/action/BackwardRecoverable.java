package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface BackwardRecoverable {
	/**
	 * Rollback hook for the given context; failures surface as PeException.
	 */
	public void rollback(Context context) throws PeException;
}
