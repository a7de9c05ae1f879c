/*
 * Trims leading and trailing whitespace from string values unless the "trim" parameter turns this
 * off; non-string values, including null, are returned unchanged.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

public class Trim extends AbstractValidator {

    public Object validate(String fieldName, Object value, Map params, String key, Context context)
            throws ValidationException {
        boolean trimFlag = true;
        if (params != null) {
            String param = (String) params.get("trim");
            if (param != null) {
                // Only "true" in any case keeps trimming; any other text, such as "no" or "off",
                // disables it just as "false" does.
                trimFlag = Boolean.valueOf(param).booleanValue();
            }
        }
        if (value instanceof String && trimFlag) {
            return ((String) value).trim();
        } else {
            return value;
        }
    }

}
