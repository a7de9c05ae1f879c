package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

public final class IntegerConverter extends AbstractNumberConverter {
    
    public IntegerConverter() {
        setType(Integer.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        if (value instanceof java.lang.Number) {
            // For a Double, intValue truncates toward zero, so 9.9 gives 9.
            return new Integer(((java.lang.Number) value).intValue());
        } else {
            try {
                return new Integer(value.toString());
            } catch (Exception e) {
                // Only reached when decimal parsing fails: "0x1F" or "#1F" give 31, but "010"
                // already parsed as 10 above.
                return Integer.decode(value.toString());
            }
        }
    }
}
