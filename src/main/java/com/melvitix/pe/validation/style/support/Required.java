/*
 * Checks whether a value is present, treating null and whitespace-only strings as missing;
 * non-string values are judged by their toString form.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractBreakableValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

/**
 * 必输性验证.
 * 
 */
public class Required extends AbstractBreakableValidator {

	private boolean option = true;

	public boolean validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {

		boolean optionFlag = this.option;
		// Option true allows an empty field; Boolean.parseBoolean makes any text other than
		// "true", in any case, mark the field as required.
		if (attributes != null && (String) attributes.get("option") != null) {
			optionFlag = Boolean.parseBoolean((String) attributes.get("option"));
		}

		String valueStr;

		if (value instanceof String || value == null) {
			valueStr = (String) value;
		} else {
			valueStr = value.toString();
		}
		if (valueStr == null || valueStr.trim().length() == 0) {
			// A missing required value throws; a missing optional value returns true when null or
			// empty and false when it holds only spaces.
			if (!optionFlag) {
				throw error(message, new Object[] { name });
			} else {
				if (valueStr != null && valueStr.length() > 0) {
					return false;
				}
				return true;
			}
		}
		
		return false;
	}

	public void setOption(boolean option) {
		this.option = option;
	}
}
