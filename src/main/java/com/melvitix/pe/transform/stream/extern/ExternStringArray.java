package com.melvitix.pe.transform.stream.extern;

/**
 * Creates a String array of the given length; storing a non-String element in it raises
 * ArrayStoreException.
 */
public class ExternStringArray extends ExternalizableArray {

	protected Object createArray(int size) {
		return new String[size];
	}

}
