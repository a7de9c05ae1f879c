/*
 * Parses a value's trimmed text into a Date with a strict pattern set by setFormat; without a
 * format the value passes through unchanged.
 */
package com.melvitix.pe.validation.convert;

import com.melvitix.pe.common.util.CsiiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 将String类型转换为Date类型
 */
public abstract class AbstractDateConverter extends AbstractConverter {

    private DateFormat dateFormat;

    public void setFormat(String format) {
        dateFormat = new SimpleDateFormat(format);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        dateFormat.setLenient(false);
    }

    /**
     * Synchronized because SimpleDateFormat keeps parse state and the one instance is shared by
     * every caller of this converter.
     */
    protected synchronized Object internalConvert(Object value) throws Exception {
        if (dateFormat != null) {
            String dateString = value.toString().trim();
            // An 8-character input to the yyyy-MM-dd format is first reshaped through
            // CsiiUtils.edit with the "9999-99-99" mask.
            if (dateString.length() == 8
                    && "yyyy-MM-dd".equals(((SimpleDateFormat) dateFormat).toPattern()))
                dateString = CsiiUtils.edit(dateString, "9999-99-99");
            return dateFormat.parse(dateString);
        } else {
            return value;
        }
    }

}
