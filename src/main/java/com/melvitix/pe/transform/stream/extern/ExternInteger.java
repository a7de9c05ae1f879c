/*
 * Builds Integer values from the number text that ExternNumber reads; text outside the int range
 * makes parse fail.
 */
package com.melvitix.pe.transform.stream.extern;

public class ExternInteger extends ExternNumber {

	protected Number createNumber(String s) {
		return new Integer(s);
	}
	
}
