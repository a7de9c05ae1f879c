/*
 * Builds a BigInteger from the text of whatever the inherited number step returns.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

import java.math.BigInteger;

/**
 * BigInteger
 */

public final class BigIntegerConverter extends AbstractNumberConverter {
    
    public BigIntegerConverter() {
        setType(BigInteger.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        // Text with a decimal point or exponent, such as a Double's "12.0", makes this constructor
        // throw NumberFormatException.
        return new BigInteger(value.toString());
    }
}
