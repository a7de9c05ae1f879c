package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

public final class ByteConverter extends AbstractNumberConverter {
    
    public ByteConverter() {
        setType(Byte.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        value = super.internalConvert(value);

        if (value instanceof java.lang.Number) {
            // byteValue keeps only the low 8 bits, so a Number 300 becomes 44.
            return new Byte(((java.lang.Number) value).byteValue());
        } else {
            try {
                return new Byte(value.toString());
            } catch (Exception e) {
                // Reached only when plain decimal parsing fails; decode also accepts "0x7F" or
                // "#7F", both giving 127.
                return Byte.decode(value.toString());
            }
        }
    }
}
