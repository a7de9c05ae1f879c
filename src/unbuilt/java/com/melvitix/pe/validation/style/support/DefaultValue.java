/*
 * Substitutes a configured default for a missing value: null always becomes the "defaultValue"
 * parameter (which may itself be null), a blank or whitespace-only string does so only when that
 * parameter is present, and every other value passes through unchanged.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

public class DefaultValue extends AbstractValidator {
    public Object validate(String fieldName, Object value, Map params, String message, Context context)
            throws ValidationException {

        String defaultValue = null;

        if (params != null) {
            defaultValue = (String) params.get("defaultValue");
        }

        if (value == null
                || (value instanceof String && ((String) value).trim().length() == 0 && defaultValue != null)) {
            return defaultValue;
        }

        return value;
    }
}
