package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.xml.fields.XmlTimeTransformer;

/**
 * 固定长度Time
 */
public class XmlFixLengthTime extends XmlFixLengthObject {
	private XmlTimeTransformer timeTransformer;

	/**
	 * Wraps a time transformer with no settings of its own.
	 */
	public XmlFixLengthTime() {
		timeTransformer = new XmlTimeTransformer();
		setField(timeTransformer);
	}
}
