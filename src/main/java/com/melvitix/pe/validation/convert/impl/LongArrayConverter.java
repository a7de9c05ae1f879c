package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class LongArrayConverter extends AbstractArrayConverter {
    
    public LongArrayConverter() {
        setType(long[].class);
    }

    protected Object internalConvert(String[] objs) {
        long[] ret = new long[objs.length];

        for (int i = 0; i < objs.length; i++) {
            // parseLong does not trim, so " 5" throws a NumberFormatException that aborts the
            // whole array.
            ret[i] = Long.parseLong(objs[i]);
        }

        return ret;
    }
}
