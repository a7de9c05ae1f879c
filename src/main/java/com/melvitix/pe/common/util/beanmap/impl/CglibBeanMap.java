/*
 * Copies bean properties to and from a map using cglib's BeanMap. toMapInner copies every entry it
 * exposes, null values included, under keys from NameUtils.getConvertedName. fromMapInner fills
 * the given object, or a new one from ClassUtils.newInstance, and converts each matching map value
 * to the property's type with TransformUtils before storing it.
 */
package com.melvitix.pe.common.util.beanmap.impl;

import com.melvitix.pe.common.util.ClassUtils;
import com.melvitix.pe.common.util.beanmap.BeanMap;
import com.melvitix.pe.common.util.beanmap.NameUtils;
import com.melvitix.pe.common.util.beanmap.TransformUtils;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 使用cglib的BeanMap实现字段的拷贝
 */
public class CglibBeanMap extends BeanMap.AbstractBenaMap {

	@Override
	protected Map<?, ?> toMapInner(Object obj) {
		net.sf.cglib.beans.BeanMap bean = net.sf.cglib.beans.BeanMap.create(obj);
		Map<String, Object> map = new HashMap<String, Object>();
		// Entries are copied whether or not the value is null, so null properties appear as keys
		// mapped to null.
		for (Iterator<?> it = bean.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> en = (Map.Entry<?, ?>) it.next();
			map.put(NameUtils.getConvertedName((String) en.getKey()), en
					.getValue());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T fromMapInner(Map<?, ?> map, Class<T> clazz, T object) {
		try {
			T obj = object == null ? ClassUtils.newInstance(clazz) : object;
			net.sf.cglib.beans.BeanMap bean = net.sf.cglib.beans.BeanMap.create(obj);
			for (Iterator<?> it = bean.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				Object value = map.get(NameUtils.getConvertedName(name));
				// A missing key or a null value leaves the bean's current property value in place.
				if (value == null) {
					continue;
				}
				Class<?> type = bean.getPropertyType(name);
				// Converts the value to the declared property type first, so the map may hold, for
				// example, a String for a numeric property.
				bean.put(name, TransformUtils.convert(value, type));
			}
			return (T) bean.getBean();
		} catch (Exception e) {
			// Any failure, whether in instantiation, conversion or the put, is wrapped in the
			// unchecked PeRuntimeException.
			throw new PeRuntimeException(e);
		}
	}
}
