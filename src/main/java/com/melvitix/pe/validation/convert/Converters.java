/*
 * Keeps one static registry that maps both classes and string aliases to shared converter
 * instances, so callers can convert by either key. The static block fills it once, when the class
 * is loaded, with number, SQL date and time, Class, primitive, wrapper, primitive-array and String
 * converters. register can add or replace entries afterwards. convert looks up the key and
 * delegates to the converter, and newConverter hands back the stored instance.
 */
package com.melvitix.pe.validation.convert;

import com.melvitix.pe.validation.convert.impl.BigDecimalConverter;
import com.melvitix.pe.validation.convert.impl.BigIntegerConverter;
import com.melvitix.pe.validation.convert.impl.BooleanArrayConverter;
import com.melvitix.pe.validation.convert.impl.BooleanConverter;
import com.melvitix.pe.validation.convert.impl.ByteArrayConverter;
import com.melvitix.pe.validation.convert.impl.ByteConverter;
import com.melvitix.pe.validation.convert.impl.CharacterArrayConverter;
import com.melvitix.pe.validation.convert.impl.CharacterConverter;
import com.melvitix.pe.validation.convert.impl.ClassConverter;
import com.melvitix.pe.validation.convert.impl.DoubleArrayConverter;
import com.melvitix.pe.validation.convert.impl.DoubleConverter;
import com.melvitix.pe.validation.convert.impl.FloatArrayConverter;
import com.melvitix.pe.validation.convert.impl.FloatConverter;
import com.melvitix.pe.validation.convert.impl.IntegerArrayConverter;
import com.melvitix.pe.validation.convert.impl.IntegerConverter;
import com.melvitix.pe.validation.convert.impl.LongArrayConverter;
import com.melvitix.pe.validation.convert.impl.LongConverter;
import com.melvitix.pe.validation.convert.impl.ShortArrayConverter;
import com.melvitix.pe.validation.convert.impl.ShortConverter;
import com.melvitix.pe.validation.convert.impl.SqlDateConverter;
import com.melvitix.pe.validation.convert.impl.SqlTimeConverter;
import com.melvitix.pe.validation.convert.impl.SqlTimestampConverter;
import com.melvitix.pe.validation.convert.impl.StringArrayConverter;
import com.melvitix.pe.validation.convert.impl.StringConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public abstract class Converters {
	/**
	 * Class keys and alias strings share this one map, so looking up an alias and looking up its
	 * class return the same converter object.
	 */
	private static Map converters = new HashMap();

	static {// 注册类型参数转换器
		BigIntegerConverter integer = new BigIntegerConverter();
		// Number and date converters get their format strings here, inside the static block, so
		// they are set before any convert call can reach them.
		integer.setFormat("#,###");
		register(BigInteger.class, "integer", integer);

		BigDecimalConverter decimal = new BigDecimalConverter();
		decimal.setFormat("#,###.##");
		register(BigDecimal.class, "decimal", decimal);

		SqlDateConverter date = new SqlDateConverter();
		date.setFormat("yyyy-MM-dd");
		register(Date.class, "date", date);

		SqlTimeConverter time = new SqlTimeConverter();
		time.setFormat("HH:mm:ss");
		register(Time.class, "time", time);

		SqlTimestampConverter timestamp = new SqlTimestampConverter();
		timestamp.setFormat("yyyy-MM-dd HH:mm:ss");
		register(Timestamp.class, "timestamp", timestamp);

		// basic type
		register(Class.class, "class", new ClassConverter());

		// General Array
		register(new boolean[0].getClass(), "boolean[]",
				new BooleanArrayConverter());
		// boolean.class, Boolean.class and "boolean" all resolve to the same BooleanConverter;
		// array types get only their class and their alias.
		registerPrimitive(boolean.class, Boolean.class, "boolean",
				new BooleanConverter());

		// new byte[0].getClass() yields byte[].class; the empty array is created only to obtain
		// that class.
		register(new byte[0].getClass(), "byte[]", new ByteArrayConverter());
		registerPrimitive(byte.class, Byte.class, "byte", new ByteConverter());

		register(new char[0].getClass(), "char[]", new CharacterArrayConverter());
		registerPrimitive(char.class, Character.class, "char",
				new CharacterConverter());

		register(new double[0].getClass(), "double[]",
				new DoubleArrayConverter());
		registerPrimitive(double.class, Double.class, "double",
				new DoubleConverter());

		register(new float[0].getClass(), "float[]", new FloatArrayConverter());
		registerPrimitive(float.class, Float.class, "float",
				new FloatConverter());

		register(new int[0].getClass(), "int[]", new IntegerArrayConverter());
		registerPrimitive(int.class, Integer.class, "int",
				new IntegerConverter());

		register(new long[0].getClass(), "long[]", new LongArrayConverter());
		registerPrimitive(long.class, Long.class, "long", new LongConverter());

		register(new short[0].getClass(), "short[]", new ShortArrayConverter());
		registerPrimitive(short.class, Short.class, "short", new ShortConverter());

		// String:
		register(String[].class, "string[]", new StringArrayConverter());
		// Aliases are case-sensitive map keys, so "string" finds this converter and "String" finds
		// nothing.
		register(String.class, "string", new StringConverter());

	}

	/**
	 * With a private constructor on an abstract class, the registry is reached only through its
	 * static methods.
	 */
	private Converters() {
	}

	/**
	 * 向Converters注册指定类型与别名参数转换器
	 * 
	 * @param type
	 * @param alias
	 * @param converter
	 */
	public static void register(Class type, String alias, Converter converter) {
		// put overwrites existing keys, so registering a type or alias that is already present
		// replaces the built-in converter for every caller.
		converters.put(type, converter);
		converters.put(alias, converter);
	}

	/**
	 * 向Converters注册原始(primitive)与封装类型参数转换器
	 * 
	 * @param primClass
	 * @param type
	 * @param alias
	 * @param converter
	 */
	private static void registerPrimitive(Class primClass, Class type,
			String alias, Converter converter) {
		// The wrapper class, the primitive class and the alias all map to the one converter
		// instance.
		converters.put(type, converter);
		converters.put(primClass, converter);
		converters.put(alias, converter);
	}

	/**
	 * 参数转换成指定类型
	 * 
	 * @param type
	 * @param value
	 */
	public static Object convert(Object type, Object value)
			throws ConversionException {
		// The key can be a Class or an alias string; a key that was never registered, including
		// null, finds nothing and raises ConverterNotFoundException.
		Converter converter = (Converter) converters.get(type);
		if (converter == null)
			throw new ConverterNotFoundException("converter not defined for "
					+ type);
		// How null input, defaults and failures are handled is up to the converter; an
		// AbstractConverter subclass throws ConversionException on null unless a default is set.
		return converter.convert(value);
	}

	/**
	 * 根据别名获取已注册的参数转换器
	 * 
	 * @param alias
	 */
	public static Converter newConverter(String alias) {
		// Returns the instance stored at registration, not a new one, or null for an unknown
		// alias; mutating it changes every later convert call that uses that key.
		return (Converter) converters.get(alias);
	}

}
