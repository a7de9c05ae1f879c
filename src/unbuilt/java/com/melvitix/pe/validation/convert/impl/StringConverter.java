/*
 * Converter to java.lang.String that registers the String class once and converts a value by
 * calling its toString.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractConverter;

/** 
 * 对字符串转换成java.lang.String类型的转换器
 */
public final class StringConverter extends AbstractConverter {
	private static Class cachedClass;

	public StringConverter() {
		if (cachedClass == null) {
			try {
				cachedClass = Class.forName("java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		setType(cachedClass);
	}

/** 
 * @see com.melvitix.pe.validation.convert.AbstractConverter#internalConvert(java.lang.Object)
 */
protected Object internalConvert(Object value) throws Exception {
    // Any object is accepted, and the result is whatever its toString produces. A null value would
    // throw NullPointerException here.
    return value.toString();
}
}
