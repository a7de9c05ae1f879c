/*
 * Declares turning a source object into formatted output using a context map, raising
 * TransformException on failure.
 */
package com.melvitix.pe.transform;

import java.util.Map;

/**
 * 数据格式化
 * 
 *
 */
public interface Formatter {
	public Object format(Object source, Map context)
			throws TransformException;
}
