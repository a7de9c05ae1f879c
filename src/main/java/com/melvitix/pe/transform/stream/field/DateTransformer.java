/*
 * Converts dates between objects and text bytes. When a pattern is set, the Util helpers use it;
 * without one, the yyyy-mm-dd form of java.sql.Date is used. A String input with a pattern is
 * checked and rewritten in the pattern's layout before it is encoded.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.util.Date;
import java.util.Map;

public class DateTransformer extends Field {

	private String pattern;

	public Object format(Object context, Map accessor)
			throws TransformException {

		try {
			Object o = super.format(context, accessor);
			if (o == null) {
				return null;
			}

			if (o instanceof java.util.Date) {

				if (getPattern() == null) {

					// With no pattern, any java.util.Date, including a Timestamp, is written
					// through java.sql.Date.toString, so only the yyyy-mm-dd date part is kept.
					if (o.getClass() != java.sql.Date.class) {
						o = new java.sql.Date(((java.util.Date) o).getTime());
					}
					o = o.toString();
				} else {
					o = Util.dateToString((java.util.Date) o, getPattern());
				}
			} else if (o instanceof String) {
				// A blank string writes an empty field rather than raising an error.
				if (((String) o).trim().length() == 0) {
					return new byte[] {};
				}
				if (getPattern() != null) {
					// The input and the pattern go through the same CsiiUtils.scale call. If the
					// results differ in length, the input is rejected; otherwise it is parsed and
					// rewritten in the pattern.
					String t = CsiiUtils.scale((String) o, "/-: .", -1);
					String d = CsiiUtils.scale(this.getPattern(), "/-: .", -1);
					if (t.length() != d.length()) {
						throw new TransformException(
								getClass().getName()
										+ ".format input date doesnot match pattern",
								new Object[] { o, getPattern() });
					} else {
						o = Util.dateToString(Util.stringToDate(t, d),
								getPattern());
					}
				}
			}
			// A String without a pattern passes through unchanged, while any other type, such as a
			// Long, reaches the unsupported-type error.
			if (o.getClass() == String.class) {
				return ((String) o).getBytes(getEncoding());
			}
			throw new TransformException(getClass().getName()
					+ ".format unsupported type: " + getName() + "Class: "
					+ o.getClass().getName());
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {

		try {
			byte[] ch = (byte[]) context;
			if (getPattern() == null) {
				// valueOf needs exact yyyy-[m]m-[d]d text, so padding spaces make parsing fail.
				return java.sql.Date.valueOf(new String(ch, getEncoding()));
			} else {
				Date date = Util.stringToDate(new String(ch, getEncoding()),
						getPattern());
				if (date != null) {
					return new java.sql.Date(date.getTime());
				}
				return null;
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".parse error: " + getName(), e);
		}
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getRealLength() {
		if (this.getPattern() == null) {
			throw new PeRuntimeException(getClass().getName()
					+ "pattern should be set for fix type" + getName());
		}
		// The field width is the pattern's length, so "yyyyMMdd" gives 8.
		return this.getPattern().length();
	}
}
