package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.Transformer;

/**
 * A named SOP message part that both formats and parses values.
 */
public interface Element extends Transformer{

	public abstract String getName();

	/**
	 * return the len of the field,for fixedLenField return the fixedLength
	 * value
	 */
	public abstract int length();

	public abstract void changeDict(Object obj);
}
