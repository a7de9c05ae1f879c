package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.xml.fields.XmlDateTransformer;

/**
 * 固定长度日期Object
 */
public class XmlFixLengthDate extends XmlFixLengthObject {
	
	private XmlDateTransformer dateTransformer;

	/**
	 * Wraps a date transformer; the pattern is kept by the wrapped field, not by this class.
	 */
	public XmlFixLengthDate() {
		dateTransformer = new XmlDateTransformer();
		setField(dateTransformer);
	}

	public String getPattern() {
		return dateTransformer.getPattern();
	}

	public void setPattern(String pattern) {
		dateTransformer.setPattern(pattern);
	}
}
