package com.melvitix.pe.service.rpc;

import com.melvitix.pe.common.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * Finds the public method that a call's signature names: {@code name(type,...)} (primitive names,
 * {@code String} or full class names).
 */
public abstract class Reflection {

	private Reflection() {
	}

	/** The method, or null when the class has none of that signature. */
	public static Method getMethod(Class<?> clazz, String signature) {
		try {
			int open = signature.indexOf('(');
			String name = signature.substring(0, open).trim();
			String params = signature.substring(open + 1, signature.lastIndexOf(')')).trim();
			String[] names = params.length() == 0 ? new String[0] : params.split(",");
			Class<?>[] types = new Class<?>[names.length];
			for (int i = 0; i < names.length; i++) {
				types[i] = ClassUtils.getType(names[i].trim(), clazz.getClassLoader());
			}
			return clazz.getMethod(name, types);
		} catch (Exception e) {
			return null;
		}
	}
}
