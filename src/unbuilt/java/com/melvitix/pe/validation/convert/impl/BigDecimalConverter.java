/*
 * Builds a BigDecimal from the text of whatever the inherited number step returns, so even a
 * Number result is parsed again from its toString() form.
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

        // A Double 0.1 prints as "0.1", so the result is exactly 0.1 rather than the binary value
        // of the double.
        return new BigDecimal(value.toString());
    }
}
