/*
 * Replaces a null or blank string value with the defaultValue attribute, and otherwise returns the
 * value unchanged.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

public class DefaultValue extends AbstractValidator {

	@Override
	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		String defaultValue = null;
		if (attributes != null) {
			defaultValue = (String) attributes.get("defaultValue");
		}
		// A blank string with no default is returned as is, not as null; "  " with defaultValue
		// "0" gives "0", and any non-string value is kept.
		if (value != null) {
			if ((!(value instanceof String))
					|| ((String) value).trim().length() != 0
					|| defaultValue == null) {
				// 值不为空白字符串, 或未设置缺省值
				return value;
			}
		}

		// 值为空或空白字符串，返回缺省值
		return defaultValue;

	}
}
