package com.melvitix.pe.transform.stream.extern;

/**
 * Builds Long values from the number text that ExternNumber reads; text outside the long range
 * makes parse fail.
 */
public class ExternLong extends ExternNumber {

	protected Number createNumber(String s) {
		return new Long(s);
	}
	
}
