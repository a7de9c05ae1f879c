package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class DoubleArrayConverter extends AbstractArrayConverter {

    public DoubleArrayConverter() {
        setType(double[].class);
    }

    protected Object internalConvert(String[] objs) {
        double[] ret = new double[objs.length];

        for (int i = 0; i < objs.length; i++) {
            // parseDouble trims whitespace and accepts "1e3" as 1000.0, and the first unparsable
            // element aborts the whole array with a NumberFormatException.
            ret[i] = Double.parseDouble(objs[i]);
        }

        return ret;
    }
}
