package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.xml.fields.XmlStringTransformer;

/**
 * 固定长度串Object
 */
public class XmlFixLengthString extends XmlFixLengthObject {

	
	private XmlStringTransformer stringTransformer;


	/**
	 * Wraps a string transformer with no settings of its own.
	 */
	public XmlFixLengthString() {
		stringTransformer = new XmlStringTransformer();
		setField(stringTransformer);
	}

}
