/*
 * Converts a value to BigInteger by running the parent number conversion first, then parsing that
 * result's string form.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

import java.math.BigInteger;

public final class BigIntegerConverter extends AbstractNumberConverter {
	public BigIntegerConverter() {
		setType(BigInteger.class);
	}

	protected Object internalConvert(Object value) throws Exception {
		value = super.internalConvert(value);
		// The BigInteger string constructor rejects fractional text such as "1.5" with
		// NumberFormatException.
		return new BigInteger(value.toString());
	}
}
