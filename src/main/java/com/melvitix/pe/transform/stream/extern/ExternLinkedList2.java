/*
 * Gives ExternalizableCollection2 a LinkedList; the size argument is ignored because a LinkedList
 * has no initial capacity.
 */
package com.melvitix.pe.transform.stream.extern;

import java.util.Collection;
import java.util.LinkedList;

public class ExternLinkedList2 extends ExternalizableCollection2 {

	/**
	 * @see com.melvitix.pe.transform.stream.extern.ExternalizableCollection2#createCollection(int)
	 */
	protected Collection createCollection(int size) {
		return new LinkedList();
	}

}
