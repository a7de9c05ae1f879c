package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class ByteArrayConverter extends AbstractArrayConverter {

    public ByteArrayConverter() {
        setType(byte[].class);
    }

    protected Object internalConvert(String[] objs) {
        byte[] ret = new byte[objs.length];

        for (int i = 0; i < objs.length; i++) {
            ret[i] = Byte.parseByte(objs[i]);
        }

        return ret;
    }
}
