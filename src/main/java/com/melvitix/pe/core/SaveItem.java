/*
 * Gives one accessor for the wrapped value; SaveObject returns its field, while SavedArrayList
 * returns itself.
 */
package com.melvitix.pe.core;

/**
 * 包装需要回写的对象
 *
 */
public interface SaveItem {
	public Object getObject();
}
