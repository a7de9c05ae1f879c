package com.melvitix.pe.adapter.proxy.impl;

import com.melvitix.pe.common.util.BeanMapUtils;
import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the arguments of a proxied call into the transaction's data map, as the javassist proxy's
 * generated code does: an argument of a type with a value transformer goes in under its alias, any
 * other argument is flattened into the map by its properties (a null one adds nothing).
 */
public abstract class ProxyUtils {

	private ProxyUtils() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map paramsToMap(Class<?>[] types, String[] aliases, Object[] args) {
		Map data = new HashMap();
		// A JDK proxy hands in null for a method without arguments.
		if (args == null) {
			return data;
		}
		for (int i = 0; i < types.length; i++) {
			if (TransformerRegistry.getValueTransformer(types[i]) != null) {
				data.put(aliases[i], args[i]);
			} else if (args[i] != null) {
				data.putAll(BeanMapUtils.bean2Map(args[i]));
			}
		}
		return data;
	}
}
