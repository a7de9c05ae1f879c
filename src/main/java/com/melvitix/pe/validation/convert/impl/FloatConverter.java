package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

public final class FloatConverter extends AbstractNumberConverter {
    
    public FloatConverter() {
        setType(Float.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        if (value instanceof java.lang.Number) {
            // floatValue rounds to single precision, so a Double 0.1 becomes about 0.100000001.
            return new Float(((java.lang.Number) value).floatValue());
        } else {
            return new Float(value.toString());
        }
    }
}
