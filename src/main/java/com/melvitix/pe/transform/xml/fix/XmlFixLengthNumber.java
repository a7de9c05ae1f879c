package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.xml.fields.XmlNumberTransformer;

/**
 * 固定长度的数字
 */
public class XmlFixLengthNumber extends XmlFixLengthObject {
	private XmlNumberTransformer numberTransformer;

	/**
	 * Wraps a number transformer; add and minus are read from and written to it directly.
	 */
	public XmlFixLengthNumber() {
		numberTransformer = new XmlNumberTransformer();
		setField(numberTransformer);
	}

	public int getAdd() {
		return numberTransformer.getAdd();
	}

	public int getMinus() {
		return numberTransformer.getMinus();
	}

	public void setAdd(int add) {
		numberTransformer.setAdd(add);
	}

	public void setMinus(int minus) {
		numberTransformer.setMinus(minus);
	}
	
}
