/*
 * Gives ExternalizableCollection2 a LinkedHashSet, which keeps insertion order and drops duplicate
 * elements as they are added.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ExternLinkedHashSet2 extends ExternalizableCollection2 {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableCollection2#createCollection(int)
	 */
	protected Collection createCollection(int size) {
		return new LinkedHashSet(size);
	}

}
