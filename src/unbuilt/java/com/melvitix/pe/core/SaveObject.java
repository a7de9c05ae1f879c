/*
 * Holds one object fixed at construction and returns it as the saved item.
 */
package com.melvitix.pe.core;

public class SaveObject implements SaveItem {
	private Object object;
	public SaveObject(Object obj){
		object = obj;
	}
	public Object getObject() {
		return object;
	}
}
