package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class IntegerArrayConverter extends AbstractArrayConverter {

    public IntegerArrayConverter() {
        setType(int[].class);
    }

    protected Object internalConvert(String[] objs) {
        int[] ret = new int[objs.length];

        for (int i = 0; i < objs.length; i++) {
            ret[i] = Integer.parseInt(objs[i]);
        }

        return ret;
    }
}
