package com.melvitix.pe.transform.stream.extern;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives ExternalizableMap3 a HashMap presized to the given size; entry order is not kept.
 */
public class ExternMap3 extends ExternalizableMap3 {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableMap3#createMap(int)
	 */
	protected Map createMap(int size) {
		return new HashMap(size);
	}

}
