/*
 * Declares String as the target type and converts any value by calling its toString method.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;

public final class StringConverter extends AbstractConverter{
	public StringConverter(){
		setType(String.class);
	}
	protected Object internalConvert(Object value) throws Exception {
		return value.toString();
	}
}
