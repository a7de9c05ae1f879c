/*
 * A Formatter that picks the view from the data: it looks up the value under keyName in the
 * mapping, stores the matching view name as "_ViewName", then copies the whole data map into the
 * context. A missing value or a missing mapping entry throws PeRuntimeException with keyName as
 * the argument. The data must be a Map, so this fits map-state loads.
 */
package com.melvitix.pe.service.automaton.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.automaton.State;

import java.util.Map;

public class ChoosePageFormatter implements Formatter {
	private String keyName;
	private Map mapping;

	public void format(Context context, State toState, Object data) {
		Object value = ((Map) data).get(this.keyName);
		if (value == null)
			throw new PeRuntimeException("sm.support.value_is_null",
					new Object[] { this.keyName });
		String viewName = (String) this.mapping.get(value);
		if (viewName == null)
			throw new PeRuntimeException("sm.support.view_is_null",
					new Object[] { this.keyName });
		// A page loader with its own viewName set overwrites this value after formatting.
		context.setData("_ViewName", viewName);
		context.setDataMap((Map) data);
	}

	/**
	 * @param keyName
	 *            the keyName to set
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * @param mapping
	 *            the mapping to set
	 */
	public void setMapping(Map mapping) {
		this.mapping = mapping;
	}
}
