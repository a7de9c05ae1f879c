/*
 * Converts a value to java.sql.Time after the parent date conversion, keeping Date instants and
 * parsing anything else as time text.
 */
package com.melvitix.pe.validation.convert.impl;

import com.melvitix.pe.validation.convert.AbstractDateConverter;

import java.sql.Time;
import java.util.Date;

public final class SqlTimeConverter extends AbstractDateConverter {
	public SqlTimeConverter(){
		setType(Time.class);
	}
	
	protected Object internalConvert(Object value) throws Exception {
		value = super.internalConvert(value);		
		// A Date keeps its exact millisecond instant; other values must read as hh:mm:ss, or
		// Time.valueOf throws IllegalArgumentException.
		if (value instanceof Date)
			return new Time(((Date) value).getTime());
		else
			return Time.valueOf(value.toString());
	}
}
