package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface PageLoader {
	public void init(Context context) throws PeException;
}
