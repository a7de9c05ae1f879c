package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface Submitable {
	public void submit(Context context) throws PeException;
}
