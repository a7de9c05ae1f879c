/*
 * Gives ExternalizableMap2 a LinkedHashMap, so the entries keep the order in which they were put.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExternLinkedHashMap2 extends ExternalizableMap2 {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableMap2#createMap(int)
	 */
	protected Map createMap(int size) {
		return new LinkedHashMap(size);
	}

}
