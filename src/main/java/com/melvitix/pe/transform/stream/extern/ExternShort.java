package com.melvitix.pe.transform.stream.extern;

/**
 * Builds Short values from the number text that ExternNumber reads; text outside the short range
 * makes parse fail.
 */
public class ExternShort extends ExternNumber {

	protected Number createNumber(String s) {
		return new Short(s);
	}
	
}
