/*
 * An ArrayList filled from the given collection that acts as its own saved item, so getObject
 * returns the list itself.
 */
package com.melvitix.pe.core;

import java.util.ArrayList;
import java.util.Collection;

public class SavedArrayList extends ArrayList implements SaveItem{
	
	public SavedArrayList(Collection co){
		super(co);
	}

	public Object getObject() {
		return this;
	}

}
