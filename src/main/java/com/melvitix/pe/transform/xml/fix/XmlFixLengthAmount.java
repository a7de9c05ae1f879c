package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.xml.fields.XmlAmountTransformer;

/**
 * 固定长度金额Object
 */
public class XmlFixLengthAmount extends XmlFixLengthObject {

	private XmlAmountTransformer amountTransformer;


	/**
	 * Wraps an amount transformer; the decimal setting is kept by the wrapped field, not by this
	 * class.
	 */
	public XmlFixLengthAmount() {
		amountTransformer = new XmlAmountTransformer();
		setField(amountTransformer);
	}

	public int getDecimal() {
		return amountTransformer.getDecimal();
	}

	public void setDecimal(int decimal) {
		amountTransformer.setDecimal(decimal);
	}

}
