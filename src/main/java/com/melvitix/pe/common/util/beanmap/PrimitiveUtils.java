/*
 * Keeps lookup tables for the eight primitive types, built once in static initialization. The
 * reverse table and the name table are filled from the wrapper table, so all three cover the same
 * types. The methods answer wrapper, primitive and name queries, and they give the unboxing call
 * text for a primitive type.
 */
package com.melvitix.pe.common.util.beanmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Primitive class utility.
 * 
 */
public final class PrimitiveUtils {

	private PrimitiveUtils() {
	}

	private static Map<Class<?>, Class<?>> wrapper = new HashMap<Class<?>, Class<?>>();

	private static Map<Class<?>, Class<?>> reverseWrapper = new HashMap<Class<?>, Class<?>>();

	private static Map<String, Class<?>> primitiveClass = new HashMap<String, Class<?>>();

	static {
		wrapper.put(byte.class, Byte.class);
		wrapper.put(char.class, Character.class);
		wrapper.put(short.class, Short.class);
		wrapper.put(int.class, Integer.class);
		wrapper.put(long.class, Long.class);
		wrapper.put(float.class, Float.class);
		wrapper.put(double.class, Double.class);
		wrapper.put(boolean.class, Boolean.class);

		// Fills reverseWrapper, for example Integer.class to int.class, and primitiveClass, for
		// example "int" to int.class.
		for (Map.Entry<Class<?>, Class<?>> e : wrapper.entrySet()) {
			reverseWrapper.put(e.getValue(), e.getKey());
			primitiveClass.put(e.getKey().getName(), e.getKey());
		}
	}

	public static Class<?> getWrapperType(Class<?> clazz) {
		// Non-primitive classes are returned unchanged. void.class is primitive but not in the
		// table, so it yields null.
		if (!clazz.isPrimitive()) {
			return clazz;
		}
		return wrapper.get(clazz);
	}

	/**
	 * Matches only the names "byte" through "boolean". "void" and wrapper names such as
	 * "java.lang.Integer" give false.
	 */
	public static boolean isPrimitive(String className) {
		return primitiveClass.containsKey(className);
	}

	public static Class<?> getPrimitive(Class<?> clazz) {
		// Returns null for any class that is not one of the eight wrappers.
		return reverseWrapper.get(clazz);
	}

	/**
	 * Returns unboxing call text for a primitive type, for example ".intValue()" for int.class.
	 * Any wrapper class or other type gives "".
	 */
	public static String getValueString(Class<?> type) {
		if (char.class == type) {
			return ".charValue()"; //$NON-NLS-1$
		}
		if (boolean.class == type) {
			return ".booleanValue()"; //$NON-NLS-1$
		}
		if (byte.class == type) {
			return ".byteValue()"; //$NON-NLS-1$
		}
		if (short.class == type) {
			return ".shortValue()"; //$NON-NLS-1$
		}
		if (int.class == type) {
			return ".intValue()"; //$NON-NLS-1$
		}
		if (long.class == type) {
			return ".longValue()"; //$NON-NLS-1$
		}
		if (float.class == type) {
			return ".floatValue()"; //$NON-NLS-1$
		}
		if (double.class == type) {
			return ".doubleValue()"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
}
