package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;
import com.melvitix.pe.validation.convert.ConversionException;

public final class BooleanConverter extends AbstractConverter {
    
    public BooleanConverter() {
        setType(Boolean.class);
    }

    protected Object internalConvert(Object value) throws Exception {
        String input = value.toString();

        // No trimming is done, so "On" and "YES" match but " true" or "TRUE " falls through to the
        // ConversionException.
        if (input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("y") || input.equalsIgnoreCase("true") || input.equalsIgnoreCase("on") || input.equalsIgnoreCase("1")) {
            return Boolean.TRUE;
        } else if (input.equalsIgnoreCase("no") || input.equalsIgnoreCase("n") || input.equalsIgnoreCase("false") || input.equalsIgnoreCase("off") || input.equalsIgnoreCase("0")) {
            return Boolean.FALSE;
        } else {
            throw new ConversionException(input);
        }
    }
}
