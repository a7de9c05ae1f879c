/*
 * Trims leading and trailing whitespace from string values unless the trim attribute turns this
 * off; other values pass through unchanged.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;

/**
 * 去空格校验器. 默认去掉前后空格.
 */
public class Trim extends AbstractValidator {

	@Override
	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		boolean trimFlag = true;
		if (attributes != null) {
			String trimStr = (String) attributes.get("trim");
			if (trimStr != null) {
				// Boolean.valueOf is true only for "true" in any case, so "no" or "0" turns
				// trimming off.
				trimFlag = Boolean.valueOf(trimStr);
			}
		}
		if(value instanceof String && trimFlag){
			return ((String)value).trim();
		}else{
			return value;
		}
	}

}
