/*
 * Uses a single context data value, named by variableName, as the key.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;

public class SimpleUniqueIdResolver implements UniqueIdResolver {
	/**
	 * Null until setVariableName is called.
	 */
	private String variableName = null;

	public String resolve(Context context) {
		return (String) context.getData(variableName);
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

}
