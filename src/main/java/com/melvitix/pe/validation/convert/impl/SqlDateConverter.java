/*
 * Converts a value to java.sql.Date after the base date conversion has run. A java.util.Date
 * result is rewrapped by its millisecond time, and anything else is parsed from text with
 * java.sql.Date.valueOf.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractDateConverter;

import java.util.Date;

/** 
 * 对日期字符串转换成java.sql.Date类型的转换器
 */
public final class SqlDateConverter extends AbstractDateConverter{
	private static Class cachedClass;
	
	public SqlDateConverter(){
		if(cachedClass==null){
			try {
				cachedClass = Class.forName("java.sql.Date");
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
    Object tmp = super.internalConvert(value);
    // A java.sql.Date or a Timestamp also passes this test, because both extend java.util.Date.
    if(tmp instanceof Date){
        // The millisecond value is copied as is, so any time-of-day part in it is kept.
        return new java.sql.Date(((Date)tmp).getTime());
	}
    // valueOf only accepts the form yyyy-[m]m-[d]d, such as "2020-3-7", and throws
    // IllegalArgumentException for any other text.
    return java.sql.Date.valueOf(tmp.toString());
}
}
