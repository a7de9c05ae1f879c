/*
 * Single-method contract that produces an object from the given Context.
 */
package com.melvitix.pe.channel.http.tag.ext;

import com.melvitix.pe.core.Context;

public interface Loader {
	public Object load(Context ctx);
}
