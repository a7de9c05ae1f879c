package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface Preparable {
	public void prepare(Context context) throws PeException;
}
