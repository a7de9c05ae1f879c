package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

public final class CharacterArrayConverter extends AbstractArrayConverter {
    
    public CharacterArrayConverter() {
        setType(char[].class);
    }

    protected Object internalConvert(String[] objs) {
        char[] ret = new char[objs.length];

        for (int i = 0; i < objs.length; i++) {
            // Characters after the first are dropped, so "abc" yields 'a', and an empty element
            // throws StringIndexOutOfBoundsException.
            ret[i] = objs[i].charAt(0);
        }

        return ret;
    }
}
