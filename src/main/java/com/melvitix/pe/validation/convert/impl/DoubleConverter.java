package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

public final class DoubleConverter extends AbstractNumberConverter {
    
    public DoubleConverter() {
        setType(Double.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        if (value instanceof java.lang.Number) {
            return new Double(((java.lang.Number) value).doubleValue());
        } else {
            // Text such as "1e3" parses to 1000.0, and unparsable text throws
            // NumberFormatException.
            return new Double(value.toString());
        }
    }
}
