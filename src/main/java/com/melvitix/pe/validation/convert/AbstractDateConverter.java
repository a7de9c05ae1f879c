/*
 * Parses the trimmed string form of a value into a date with a non-lenient SimpleDateFormat built
 * from the configured pattern; with no pattern the value is returned as is.
 */
package com.melvitix.pe.validation.convert;

import com.melvitix.pe.common.util.CsiiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class AbstractDateConverter extends AbstractConverter {
	private ThreadLocal tl = new ThreadLocal();
	private String pattern;

	public void setFormat(String format) {
		this.pattern = format;
	}

	protected Object internalConvert(Object value) throws Exception {
		if (pattern == null || value == null)
			return value;

		String tmpStr = value.toString().trim();
		if (tmpStr.length() == 8 && "yyyy-MM-dd".equals(pattern))
			tmpStr = CsiiUtils.edit(tmpStr, "9999-99-99");
		// DateFormat is not thread-safe, so each thread builds its own on its first call and keeps
		// it; setFormat must run before converting, because a cached format is never rebuilt.
		DateFormat df = (DateFormat) tl.get();

		if (df == null) {
			df = new SimpleDateFormat(pattern);
			df.setLenient(false);
			tl.set(df);
		}

		return df.parse(tmpStr);
	}
}
