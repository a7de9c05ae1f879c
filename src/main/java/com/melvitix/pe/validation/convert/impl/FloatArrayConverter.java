package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class FloatArrayConverter extends AbstractArrayConverter {

    public FloatArrayConverter() {
        setType(float[].class);
    }

    protected Object internalConvert(String[] objs) {
        float[] ret = new float[objs.length];

        for (int i = 0; i < objs.length; i++) {
            ret[i] = Float.parseFloat(objs[i]);
        }

        return ret;
    }
}
