/*
 * Parses the string form of a value with a DecimalFormat built from the configured pattern, one
 * per thread, created on first use; with no pattern the value passes through unchanged.
 */
package com.melvitix.pe.validation.convert;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class AbstractNumberConverter extends AbstractConverter {
	private String format;
	private ThreadLocal tl = new ThreadLocal();

	public void setFormat(String format) {
		this.format = format;
	}

	protected Object internalConvert(Object value) throws Exception {
		if (value == null || format == null)
			return value;

		NumberFormat nf = (NumberFormat) tl.get();
		if (nf == null) {
			nf = new DecimalFormat(format);
			tl.set(nf);
		}

		// With "#,###", "1,234" parses to the Long 1234.
		return nf.parse(value.toString());
	}
}
