package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

public final class LongConverter extends AbstractNumberConverter {
    
    public LongConverter() {
        setType(Long.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        if (value instanceof java.lang.Number) {
            // For a Double, longValue truncates toward zero, so 7.8 gives 7.
            return new Long(((java.lang.Number) value).longValue());
        } else {
            try {
                return new Long(value.toString());
            } catch (Exception e) {
                // Only reached when decimal parsing fails, so "0x10" gives 16 through decode.
                return Long.decode(value.toString());
            }
        }
    }
}
