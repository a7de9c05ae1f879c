/*
 * Converter whose target type is String[], and which hands the input string array back unchanged.
 * The constructor resolves the class once and registers it with setType.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

/**
 * 把字符串的数组转换成java.lang.String的数组 （实质还是字符串数组）
 */
public final class StringArrayConverter extends AbstractArrayConverter {
	private static Class cachedClass;

	public StringArrayConverter() {
		if (cachedClass == null) {
			try {
				// The name "[Ljava.lang.String;" is the JVM name for String[].
				cachedClass = Class.forName("[Ljava.lang.String;");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		setType(cachedClass);
	}

	/**
	 * @see com.melvitix.pe.validation.convert.AbstractArrayConverter#internalConvert(java.lang.String[])
	 */
	protected Object internalConvert(String[] values) {
		// The same array object is returned without copying, so later changes through either
		// reference are visible to both holders.
		return values;
	}

}
