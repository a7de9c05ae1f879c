/*
 * Turns an array of strings into a boolean[] of the same length by matching each element against a
 * fixed, case-insensitive set of true words and false words. The first element that matches
 * neither set stops the loop with a ConversionException, so no partially filled array is ever
 * returned.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;
import com.melvitix.pe.validation.convert.ConversionException;

public final class BooleanArrayConverter extends AbstractArrayConverter {

    public BooleanArrayConverter() {
        setType(boolean[].class);
    }

    protected Object internalConvert(String[] objs) throws Exception {
        boolean[] ret = new boolean[objs.length];

        // For example, {"Y", "off", "1"} gives {true, false, true}, while {"y", "maybe"} throws on
        // "maybe".
        for (int i = 0; i < objs.length; i++) {
            String value = objs[i];

            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1")) {
                ret[i] = true;
            } else if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("n") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("0")) {
                ret[i] = false;
            } else {
                throw new ConversionException(value);
            }
        }

        return ret;
    }
}
