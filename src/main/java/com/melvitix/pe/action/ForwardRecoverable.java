package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface ForwardRecoverable {
	/**
	 * Forward-recovery hook for the given context; failures surface as PeException.
	 */
	public void forward(Context context) throws PeException;
}
