/*
 * Converts a value to a Character holding the first char of its string form.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;

/**
 * Object->Character.
 */

public final class CharacterConverter extends AbstractConverter {

	public CharacterConverter() {
		super.setType(Character.class);
	}
	protected Object internalConvert(Object value) {
		// An empty string fails here, so the caller gets the default value or a
		// ConversionException.
		return Character.valueOf(value.toString().charAt(0));
	}

}
