package com.melvitix.pe.transform.stream.xml;

/**
 *
 * 
 * resolver xml element to a object
 * 
 * 
 */
public interface ElementResolver {
	/**
	 * Implementations here may return null, for example for empty content.
	 */
	public Object resolve();
}
