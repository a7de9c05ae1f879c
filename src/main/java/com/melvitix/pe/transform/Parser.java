/*
 * Declares turning an input object into a parsed result with a context map, raising
 * TransformException on failure.
 */
package com.melvitix.pe.transform;

import java.util.Map;

/**
 * 多种格式数据->Map对象
 * 
 *
 */
public interface Parser {
	public Object parse(Object obj, Map context) throws TransformException;
}
