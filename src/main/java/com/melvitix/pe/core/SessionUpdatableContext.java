package com.melvitix.pe.core;

/**
 * A interface for update session attribute
 * 
 */
public interface SessionUpdatableContext {

	/**
	 * Lets a context change session and request attributes.
	 */
	public void setSessionAttribute(String name, Object value);

	public void removeSessionAttribute(String name);

	public void setRequestAttribute(String name, Object value);

}
