/*
 * Converts a value to java.sql.Time after the base date conversion has run. A java.util.Date
 * result keeps its millisecond time, and any other value is parsed from text with Time.valueOf.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractDateConverter;

import java.sql.Time;
import java.util.Date;

/** 
 * 对时间字符串转换成java.sql.Time类型的转换器
 */
public final class SqlTimeConverter extends AbstractDateConverter{
	private static Class cachedClass;
	
	public SqlTimeConverter(){
		if(cachedClass==null){
			try {
				cachedClass = Class.forName("java.sql.Time");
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
        // The full millisecond value is kept, so the date part of the source stays inside the Time
        // object.
        return new Time(((Date)tmp).getTime());
	}
    // Only the hh:mm:ss form is accepted, for example "08:30:00", and other text throws
    // IllegalArgumentException.
    return Time.valueOf(tmp.toString());
}
}
