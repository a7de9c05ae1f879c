/*
 * Requires the string form of a value to match a regular expression in full; the expression comes
 * from the pattern attribute when present and otherwise from the bean property.
 */
package com.melvitix.pe.validation.style.support;

import com.melvitix.pe.common.util.regex.PatternPool;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串正则表达式验证.
 * 
 */
public class RegexPattern extends AbstractValidator {
	private String pattern;

	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		String patternStr = this.pattern;

		if (attributes != null && (String) attributes.get("pattern") != null) {
			patternStr = (String) attributes.get("pattern");
		}

		Pattern compiledPattern = PatternPool.getPattern(patternStr);

		Matcher matcher = compiledPattern.matcher(value.toString());
		// matches needs the whole string to match, so \d+ accepts "123" but rejects "123a".
		if (!matcher.matches()) {
			// Only the field name goes into the message arguments.
			throw error(message, new Object[] { name });
		}
		return value;

	}

	public void setPattern(String patternStr) {
		this.pattern = patternStr;
	}

}
