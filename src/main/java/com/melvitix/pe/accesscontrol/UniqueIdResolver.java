/*
 * Derives the string key under which a context's entry is stored in, or looked up from, a
 * ResourceList.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;

public interface UniqueIdResolver {
	public String resolve(Context context);
}
