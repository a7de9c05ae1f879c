/*
 * Gives ExternalizableCollection an ArrayList whose initial capacity is the given size, keeping
 * element order.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.ArrayList;
import java.util.Collection;

public class ExternList extends ExternalizableCollection {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableCollection#createCollection(int)
	 */
	protected Collection createCollection(int size) {
		return new ArrayList(size);
	}

}
