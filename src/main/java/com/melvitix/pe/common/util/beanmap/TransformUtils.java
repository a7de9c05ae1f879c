/*
 * Converts a value to a target type with the transformer registered for that type. A null value,
 * or a type with no registered transformer, comes back unchanged.
 */
package com.melvitix.pe.common.util.beanmap;

import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;
import com.melvitix.pe.common.util.beanmap.valuetransformer.ValueTransformer;

/**
 * Field类型转换.
 * 
 */
public abstract class TransformUtils {

	private TransformUtils() {
	}

	public static Object convert(Object obj, Class<?> targetClass) {
		if (obj == null) {
			return obj;
		}
		ValueTransformer<?> t = TransformerRegistry
				.getValueTransformer(targetClass);
		if (t != null) {
			return t.convert(obj);
		}
		return obj;
	}
}
