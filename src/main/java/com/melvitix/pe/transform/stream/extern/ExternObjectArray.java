package com.melvitix.pe.transform.stream.extern;

/**
 * Creates the Object array of the given length that ExternalizableArray works with.
 */
public class ExternObjectArray extends ExternalizableArray {

	protected Object createArray(int size) {
		return new Object[size];
	}
	
}
