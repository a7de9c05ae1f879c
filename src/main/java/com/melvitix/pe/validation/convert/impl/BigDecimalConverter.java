/*
 * Converts a value to BigDecimal by running the parent number conversion first, then parsing that
 * result's string form.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

import java.math.BigDecimal;

public final class BigDecimalConverter extends AbstractNumberConverter {
	public BigDecimalConverter() {
		setType(BigDecimal.class);
	}

	protected Object internalConvert(Object value) throws Exception {
		value = super.internalConvert(value);
		// The BigDecimal string constructor throws NumberFormatException for text that is not a
		// decimal number.
		return new BigDecimal(value.toString());
	}
}
