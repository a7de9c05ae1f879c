/*
 * Converts a value to java.sql.Timestamp after the base date conversion has run. Date results keep
 * their millisecond time, and other values are parsed from their string form with
 * Timestamp.valueOf.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractDateConverter;

import java.sql.Timestamp;
import java.util.Date;

/** 
 * 对日期字符串转换成java.sql.Timestamp类型的转换器
 */
public final class SqlTimestampConverter extends AbstractDateConverter{
	private static Class cachedClass;
	
	public SqlTimestampConverter(){
		if(cachedClass==null){
			try {
				cachedClass = Class.forName("java.sql.Timestamp");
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
    if(tmp instanceof Date){
        // Only millisecond precision carries over from a java.util.Date, so the nanosecond field
        // ends with whole milliseconds.
        return new Timestamp(((Date)tmp).getTime());
	}
    // The text must look like yyyy-[m]m-[d]d hh:mm:ss[.f...]. A date without a time, for example
    // "2020-01-05", throws IllegalArgumentException.
    return Timestamp.valueOf(tmp.toString());
}
}
