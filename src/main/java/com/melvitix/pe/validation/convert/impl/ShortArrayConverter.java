/*
 * Converts an array of strings into a primitive short array, one element at a time. The
 * constructor resolves the short[] class once and registers it through setType, and
 * internalConvert does the per-element parsing.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractArrayConverter;

/**
 * 把字符串的数组转换成java.lang.Short的数组
 */
public final class ShortArrayConverter extends AbstractArrayConverter{
	/**
	 * Holds the short[] class object, shared by every instance and filled by the first constructor
	 * call.
	 */
	private static Class cachedClass;
	
	public ShortArrayConverter(){
		if(cachedClass==null){
			try {
				// The name "[S" is the JVM name for short[], so it resolves to short[].class.
				cachedClass = Class.forName("[S");
			} catch (ClassNotFoundException e) {
				// A lookup failure is rethrown as an Error, so the constructor declares no checked
				// exception.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		setType(cachedClass);
	}

	/** 
	 * @see com.melvitix.pe.validation.convert.AbstractArrayConverter#internalConvert(java.lang.String[])
	 */
	protected Object internalConvert(String[] values) {
		// Builds a primitive short[] of the same length, so an empty input gives an empty result.
		// Short.parseShort throws NumberFormatException on the first element that is not a decimal
		// short, for example "40000" or "abc".
		short[] objects = new short[values.length];
		for(int i=0;i<values.length;i++)
			objects[i] = Short.parseShort(values[i]);
		return objects;
	}

}
