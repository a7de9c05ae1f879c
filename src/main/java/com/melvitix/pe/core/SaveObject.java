/*
 * Wraps any object as a SaveItem, returning that same reference.
 */
package com.melvitix.pe.core;

public class SaveObject implements SaveItem
{
	private Object object;
	public SaveObject(Object object){
		this.object = object;
	}
	
	public Object getObject(){
		return object;
	}
}
