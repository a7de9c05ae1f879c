package com.melvitix.pe.transform.stream.extern;

/**
 * Builds Double values from the number text that ExternNumber reads.
 */
public class ExternDouble extends ExternNumber {

	protected Number createNumber(String s) {
		return new Double(s);
	}
	
}
