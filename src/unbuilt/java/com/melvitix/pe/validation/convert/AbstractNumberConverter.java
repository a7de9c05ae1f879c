/*
 * Parses a value's text with a DecimalFormat pattern set through setFormat, yielding whatever
 * Number the format returns; without a pattern the value is returned unchanged.
 */
package com.melvitix.pe.validation.convert;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 将String类型转换为数字类型(Integer,Long,Float,Double等.)
 */
public abstract class AbstractNumberConverter extends AbstractConverter {

    private NumberFormat numberFormat;

    public void setFormat(String format) {
        numberFormat = new DecimalFormat(format);
    }

    protected Object internalConvert(Object value) throws Exception {
        if (numberFormat != null)
            return numberFormat.parse(value.toString());
        else
            return value;
    }

}
