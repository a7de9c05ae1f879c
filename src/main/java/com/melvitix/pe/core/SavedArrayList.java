/*
 * An ArrayList copied from the given collection that returns itself as its SaveItem object.
 */
package com.melvitix.pe.core;

import java.util.ArrayList;
import java.util.Collection;

public class SavedArrayList extends ArrayList implements SaveItem
{
	public SavedArrayList(Collection c){
		super(c);
	}

	public Object getObject() {
		return this;
	}
}
