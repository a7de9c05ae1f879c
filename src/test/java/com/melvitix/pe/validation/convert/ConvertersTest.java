package com.melvitix.pe.validation.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

/**
 * Every type Converters registers, by its alias and by its class.
 */
public class ConvertersTest {

	private static Object[][] CASES = {
			{ "integer", BigInteger.class, "1,234", new BigInteger("1234") },
			{ "decimal", BigDecimal.class, "1,234.5", new BigDecimal("1234.5") },
			{ "date", Date.class, "20240131", Date.valueOf("2024-01-31") },
			{ "time", Time.class, "10:20:30", Time.valueOf("10:20:30") },
			{ "timestamp", Timestamp.class, "2024-01-31 10:20:30", Timestamp.valueOf("2024-01-31 10:20:30") },
			{ "class", Class.class, "java.lang.String", String.class },
			{ "boolean[]", boolean[].class, "{yes, 0}", "[true, false]" },
			{ "boolean", Boolean.class, "on", Boolean.TRUE },
			{ "byte[]", byte[].class, "1,-2", "[1, -2]" },
			{ "byte", byte.class, "0x7F", Byte.valueOf((byte) 127) },
			{ "char[]", char[].class, "a, bc", "[a, b]" },
			{ "char", Character.class, "xyz", Character.valueOf('x') },
			{ "double[]", double[].class, "1.5,-2", "[1.5, -2.0]" },
			{ "double", Double.class, "2.5", Double.valueOf(2.5) },
			{ "float[]", float[].class, "{0.5 3}", "[0.5, 3.0]" },
			{ "float", float.class, "0.25", Float.valueOf(0.25f) },
			{ "int[]", int[].class, "1,2,3", "[1, 2, 3]" },
			{ "int", Integer.class, "-17", Integer.valueOf(-17) },
			{ "long[]", long[].class, "9000000000", "[9000000000]" },
			{ "long", long.class, "9000000000", Long.valueOf(9000000000L) },
			{ "short[]", short[].class, "7,8", "[7, 8]" },
			{ "short", Short.class, "300", Short.valueOf((short) 300) },
			{ "string[]", String[].class, new String[] { "a", "b" }, "[a, b]" },
			{ "string", String.class, Integer.valueOf(5), "5" } };

	@Test
	public void convertsEveryRegisteredType() throws Exception {
		for (int i = 0; i < CASES.length; i++) {
			Object[] c = CASES[i];
			assertEquals((String) c[0], c[3], show(Converters.convert(c[0], c[2])));
			assertEquals((String) c[0], c[3], show(Converters.convert(c[1], c[2])));
		}
	}

	@Test
	public void unknownTypeAndBadValueFail() {
		try {
			Converters.convert("money", "1");
			fail();
		} catch (ConverterNotFoundException e) {
		}
		try {
			Converters.convert("int", "abc");
			fail();
		} catch (ConversionException e) {
		}
		try {
			Converters.convert("date", "2024-02-30");
			fail();
		} catch (ConversionException e) {
		}
	}

	private static Object show(Object o) {
		if (o instanceof Object[]) {
			return Arrays.toString((Object[]) o);
		}
		if (o != null && o.getClass().isArray()) {
			StringBuffer sb = new StringBuffer("[");
			for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
				sb.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(o, i));
			}
			return sb.append(']').toString();
		}
		return o;
	}
}
