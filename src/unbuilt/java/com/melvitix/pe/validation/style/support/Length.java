/*
 * Checks that a value's length lies within bounds, counting bytes in the charset mapped to the
 * context locale rather than characters. The configured min and max are defaults, and a "length"
 * parameter such as "3,10" or "5" overrides them for one call. On failure the message receives the
 * field name, min and max.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Locale2Charset;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.springframework.util.StringUtils;

public class Length extends AbstractValidator {
    private int min = 0;
    /**
     * -1, or any value not above zero, means no upper bound, because the check applies max only
     * when it is positive.
     */
    private int max = -1;

    public Object validate(String fieldName, Object value, Map params, String message, Context context)
            throws ValidationException {

        int minTemp = min;
        int maxTemp = max;

        if (params != null) {
            String pattern = (String) params.get("length");

            if (pattern != null) {
                String[] temp = StringUtils.commaDelimitedListToStringArray(pattern);
                if (temp.length == 1) {
                    // exactly means
                    // value.length == Integer.parseInt(pattern)
                    if (temp[0].trim().length() > 0) {
                        minTemp = Integer.parseInt(temp[0].trim());
                        maxTemp = minTemp;
                    }
                } else if (temp.length > 1) {
                    // With two or more entries only the first two are read, and an empty side
                    // keeps its default, so ",10" changes only the maximum.
                    if (temp[0].trim().length() > 0) {
                        minTemp = Integer.parseInt(temp[0].trim());
                    }
                    if (temp[1].trim().length() > 0) {
                        maxTemp = Integer.parseInt(temp[1].trim());
                    }
                }
            }
        }

        // Precondition: value is non-null, because toString is called on it directly.
        String str = value.toString();
        byte[] bytes;
        String charset = Locale2Charset.getCharset(context.getLocale());

        if (charset == null) {
            // With no charset mapped to the locale, the platform default encoding decides the byte
            // count.
            bytes = str.getBytes();
        } else {
            try {
                bytes = str.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is rethrown as a runtime exception, not as a validation
                // error.
                throw new PeRuntimeException("", e);
            }
        }

        // Example: with bounds 2,4 a 5-byte value fails and a 4-byte value passes; with max 0 or
        // -1 only the minimum is enforced.
        if (bytes.length < minTemp || (maxTemp > 0 && bytes.length > maxTemp)) {
            throw error(message, new Object[] { fieldName, new Integer(minTemp), new Integer(maxTemp) });
        }
        return value;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
