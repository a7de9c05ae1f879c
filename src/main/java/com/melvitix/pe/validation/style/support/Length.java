/*
 * Checks the length of a value in bytes, encoded with the charset mapped from the context's
 * locale, against a minimum and a maximum taken from bean properties or from the length attribute.
 * A failure raises the validator's error with the name and both bounds; otherwise the value is
 * returned unchanged.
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

/**
 * 根据字符集计算字符串的长度.
 * 
 */
public class Length extends AbstractValidator {
	private int min = 0;

	/**
	 * The check below needs maxLen > 0, so a maximum of zero or less means there is no upper
	 * limit.
	 */
	private int max = -1;

	public Object validate(String name, Object value, Map attributes,
			String message, Context context) throws ValidationException {
		int minLen = this.min;
		int maxLen = this.max;
		if (attributes != null) {
			String lenStr = (String) attributes.get("length");
			if (lenStr != null) {
				// The attribute is "n" or "min,max", and an empty side keeps the property value:
				// "5" means exactly 5 bytes, "2,10" means 2 to 10, and ",10" only caps the length
				// at 10; non-numeric text throws NumberFormatException.
				String[] array = StringUtils.commaDelimitedListToStringArray(lenStr);
				if (array.length == 1) {
					if (array[0].trim().length() > 0) {
						minLen = Integer.parseInt(array[0].trim());
						maxLen = minLen;
					}
				} else if (array.length > 1) {
					if (array[0].trim().length() > 0) {
						minLen =Integer.parseInt(array[0].trim());
					}
					if (array[1].trim().length() > 0) {
						maxLen = Integer.parseInt(array[1].trim());
					}
				}
			}

		}
		// The value must not be null; with no mapped charset the platform default is used, so the
		// same text can measure differently, for example 6 bytes for two Chinese characters in
		// UTF-8 but 4 in GBK.
		String valueStr = value.toString();
		String charsetName = Locale2Charset.getCharset(context.getLocale());
		byte[] tmpBytes;
		if (charsetName == null) {
			tmpBytes = valueStr.getBytes();
		} else {
			try {
				tmpBytes = valueStr.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset name raises PeRuntimeException instead of the configured
				// message.
				throw new PeRuntimeException("", e);
			}
		}

		if (tmpBytes.length < minLen
				|| (maxLen > 0 && tmpBytes.length > maxLen)) {
			throw error(message, new Object[] { name, minLen, maxLen });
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
