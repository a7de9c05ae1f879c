/*
 * Gives ExternalizableCollection2 a HashSet presized to the given size; element order is not kept.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.Collection;
import java.util.HashSet;

public class ExternHashSet2 extends ExternalizableCollection2 {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableCollection2#createCollection(int)
	 */
	protected Collection createCollection(int size) {
		return new HashSet(size);
	}

}
