/*
 * Declares String[] as the target type and passes a string array through unchanged, since it
 * already has that type.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class StringArrayConverter extends AbstractArrayConverter{
	public StringArrayConverter(){
		setType(String[].class);
	}
	protected Object internalConvert(String[] values) {
		return values;
	}
}
