/*
 * Converts a value to java.lang.Short after the base number conversion has run. Numbers are
 * narrowed with shortValue, and any other value is parsed from its text, first as a decimal and
 * then with Short.decode.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractNumberConverter;

/** 
 * 对数值字符串转换成java.lang.Short类型的转换器
 */
public final class ShortConverter extends AbstractNumberConverter{
	private static Class cachedClass;

public ShortConverter(){
	if(cachedClass==null){
		try {
			cachedClass = Class.forName("java.lang.Short");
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
    Object tmp =super.internalConvert(value); 
	if(tmp instanceof Number){
	    // shortValue keeps only the low 16 bits, so an Integer of 70000 becomes 4464 (70000 -
	    // 65536).
	    return new Short(((Number)tmp).shortValue());
	}
	try{
	    // Decimal parsing is tried first, so "010" yields 10, not octal 8.
	    Short s = new Short(tmp.toString());
	    return s;
	}catch(Exception ex){
	    // 非十进制格式时按Short.decode解析
	}
	// This is reached only when decimal parsing failed. Short.decode also accepts hex and octal
	// prefixes, so "0x1F" gives 31, and its NumberFormatException reaches the caller.
	return Short.decode(tmp.toString());
}
}
