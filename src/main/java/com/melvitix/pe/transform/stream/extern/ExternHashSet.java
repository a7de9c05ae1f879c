/*
 * Gives ExternalizableCollection a HashSet presized to the given size; element order is not kept.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.Collection;
import java.util.HashSet;

public class ExternHashSet extends ExternalizableCollection {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableCollection#createCollection(int)
	 */
	protected Collection createCollection(int size) {
		return new HashSet(size);
	}

}
