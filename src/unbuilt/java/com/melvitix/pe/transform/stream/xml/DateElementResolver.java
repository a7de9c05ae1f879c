/*
 * Converts an element's text content into a java.sql date value, choosing the parser by the
 * trimmed length.
 */
package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.stream.Util;
import com.melvitix.pe.util.config.ContentAware;

import java.sql.Date;
import java.sql.Timestamp;

public class DateElementResolver implements ElementResolver, ContentAware {

	private String content;

	/**
	 * return {@link java.sql.Date}/{@link java.sql.Timestamp} object, or null
	 */
	public Object resolve() {
		if (content != null) {
			int length = content.trim().length();
			// Length 10 goes to Date.valueOf in yyyy-[m]m-[d]d form, length 19 or more to
			// Timestamp.valueOf, blank text gives null, and any other length, such as the eight
			// characters of yyyyMMdd, goes to Util.stringToSqlDate; malformed text makes the
			// valueOf calls throw IllegalArgumentException.
			if (length == 10) {
				return Date.valueOf(content.trim());
			} else if (length >= 19) {
				return Timestamp.valueOf(content.trim());
			} else if (length == 0) {
				return null;
			} else {
				return Util.stringToSqlDate(content.trim(), "yyyyMMdd");
			}
		} else {
			return null;
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
