/*
 * Builds the key from the "UserId" context value by default, or from two named context values
 * joined with no separator.
 */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.core.Context;

public class UniqueUserIdResolver implements UniqueIdResolver {
	private String variableName = "UserId";

	/**
	 * Null means the key comes from variableName alone.
	 */
	private String variableName2 = null;

	/**
	 * In the two-value case, a null first value becomes the text "null" through String.valueOf,
	 * and StringBuffer appends a null second value as "null"; e.g. "u1" and null give "u1null".
	 */
	public String resolve(Context context) {
		if (variableName2 == null)
			return (String) context.getData(variableName);
		else
			return new StringBuffer(
					String.valueOf((String) context.getData(variableName))).append(
					(String) context.getData(variableName2)).toString();
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setVariableName2(String variableName2) {
		this.variableName2 = variableName2;
	}

}
