/*
 * Declares a callback that formats a result object using a context and automaton state.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.automaton.State;

public interface Formatter {
	public void format(Context context, State st, Object result);
}
