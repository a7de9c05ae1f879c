/*
 * Converts values between SDO and native Java forms, with special handling for the SDO types named
 * YearMonthDay, DateTime and Time and for decimals. Reading turns date strings into java.sql date
 * objects. Writing formats dates as strings, turns blank numeric strings into null and hands
 * everything else to the context's DataHelper.
 */
package com.melvitix.pe.channel.ws.databinding.sdo;

import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdoTypeUtils {
	
	/**
	 * Each call builds a new formatter because SimpleDateFormat holds mutable state and cannot be
	 * shared safely across threads.
	 */
	private static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}
	
	private static SimpleDateFormat getDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	
	private static SimpleDateFormat getTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}
	
	private static Date parse(SimpleDateFormat fmt, String str) {
		try {
			return fmt.parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("date parsing error, pattern: "+fmt.toPattern()+", value: "+str);
		}
	}
	
	/**
	 * 将SDO类型转换为native java类型
	 * @param type SDO类型
	 * @param value SDO值
	 * @return 返回java native类型值
	 */
	public static Object toData(Type type, Object value) {
		String typeName = type.getName();
		
		// Only strings for the three date type names are converted; every other value is returned
		// unchanged.
		if(value instanceof String) {


			if("YearMonthDay".equals(typeName)) {
				String str = (String) value;
				return new java.sql.Date(parse(getDateFormat(), str).getTime());
			} else if("DateTime".equals(typeName)) {
				String str = (String) value;
				return new Timestamp(parse(getDateTimeFormat(), str).getTime());
			} else if("Time".equals(typeName) ) {
				String str = (String) value;
				return new Time(parse(getTimeFormat(), str).getTime());
			}
		}
		
		return value;
	}
	
	 /**
	  * A BigDecimal whose toString uses plain notation, so a value parsed from "1E+3" prints as
	  * "1000".
	  */
	 static class Decimal extends BigDecimal {
		private static final long serialVersionUID = -5559749337838821060L;
		
		Decimal(String value) {
			super(value);
		}
		@Override
		public String toString() {
			return toPlainString();
		}
	}
	
	/**
	 * 将native java类型转换为SDO类型
	 * @param type SDO类型
	 * @param value native java类型值
	 * @return 返回SDO类型值
	 */
	public static Object toDso(Type type, Object value) {
		return toDso(SdoUtils.getContext(null,false), type, value);
	}
	
	public static Object toDso(HelperContext context, Type type, Object value) {
		String typeName = type.getName();
		// Any Date subclass is formatted with the matching pattern. A Date for any other type name
		// falls through to the general conversion below.
		if(value instanceof Date) {
			if("YearMonthDay".equals(typeName)) {
				Date date = (Date) value;
				return getDateFormat().format(date);
			}
			else if("DateTime".equals(typeName)) {
				Date date = (Date) value;
				return getDateTimeFormat().format(date);
			}
			else if("Time".equals(typeName)) {
				Date date = (Date) value;
				return getTimeFormat().format(date);
			}
		}
		
		Class<?> cls = type.getInstanceClass();
		// Primitive instance classes are mapped to their wrappers so that the Number check also
		// covers int, double and similar types.
		if(cls.isPrimitive()) {
			cls = getWrapperType(cls);
		}
		if(Number.class.isAssignableFrom(cls)) {
			if(value instanceof String){
				if(((String) value).trim().length() == 0)
					return null;
			}
			// Builds decimals from the value's string form, so a Double 0.1 becomes a Decimal of
			// "0.1".
			if(BigDecimal.class.isAssignableFrom(cls) && value != null) {
				return new Decimal(value.toString());
			}
		}
		return context.getDataHelper().convert(type, value);
	}

	private static Class<?> getWrapperType(Class<?> prim) {
		if(int.class == prim) {
			return Integer.class;
		}
		if(long.class == prim) {
			return Long.class;
		}
		if(double.class == prim) {
			return Double.class;
		}
		if(byte.class == prim) {
			return Byte.class;
		}
		if(float.class == prim) {
			return Float.class;
		}
		if(short.class == prim) {
			return Short.class;
		}
		if(boolean.class == prim) {
			return Boolean.class;
		}
		if(char.class == prim) {
			return Character.class;
		}
		
		return null;
	}
}
