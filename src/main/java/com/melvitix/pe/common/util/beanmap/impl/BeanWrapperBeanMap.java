/*
 * Converts between a bean and a map through Spring's BeanWrapper. toMapInner reads each property
 * that has both a getter and a setter and stores its non-null value under the key from
 * NameUtils.getConvertedName. fromMapInner walks the same set of properties, looks each one up by
 * that converted key and sets it on the target. Conversion of Date, java.sql.Date, Time and
 * Timestamp properties goes through editors held in a static registry shared by all instances, and
 * each editor hands the raw value to a TransformerRegistry transformer.
 */
package com.melvitix.pe.common.util.beanmap.impl;

import com.melvitix.pe.common.util.beanmap.BeanMap;
import com.melvitix.pe.common.util.beanmap.NameUtils;
import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;
import com.melvitix.pe.common.util.beanmap.valuetransformer.ValueTransformer;
import com.melvitix.pe.core.PeRuntimeException;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 使用Spring的BeanWrapper FIXME:支持循环嵌套
 */

public class BeanWrapperBeanMap extends BeanMap.AbstractBenaMap {

	/**
	 * Holds, per thread, whatever was last set, as text or as an object, without converting it;
	 * subclasses convert it to the target type in getValue.
	 */
	private static class CustomPropertyEditor extends PropertyEditorSupport {
		/**
		 * Every wrapper gets the same editor instance, so the raw value is kept per thread: a
		 * setAsText or setValue followed by getValue on one thread reads only that thread's value,
		 * even when several threads convert at once.
		 */
		protected final ThreadLocal<Object> value = new ThreadLocal<Object>();

		@Override
		public void setAsText(String text) throws IllegalArgumentException {

			value.set(text);
		}

		@Override
		public void setValue(Object value) {
			this.value.set(value);
		}
	}

	/**
	 * Static and shared by every instance; being a ConcurrentHashMap, it can take new
	 * registrations while fromMapInner iterates over it.
	 */
	private static ConcurrentHashMap<Class<?>, PropertyEditor> customEditors = new ConcurrentHashMap<Class<?>, PropertyEditor>();

	static {

		// The transformer is looked up on each getValue call, and it converts whatever raw text or
		// object the wrapper last set on this thread.
		registerCustomEditor(Date.class, new CustomPropertyEditor() {
			@Override
			public Object getValue() {
				ValueTransformer<?> t = TransformerRegistry
						.getValueTransformer(Date.class);
				return t.convert(this.value.get());
			}
		});
		registerCustomEditor(java.sql.Date.class, new CustomPropertyEditor() {
			@Override
			public Object getValue() {
				ValueTransformer<?> t = TransformerRegistry
						.getValueTransformer(java.sql.Date.class);
				return t.convert(this.value.get());
			}
		});
		registerCustomEditor(Time.class, new CustomPropertyEditor() {
			@Override
			public Object getValue() {
				ValueTransformer<?> t = TransformerRegistry
						.getValueTransformer(Time.class);
				return t.convert(this.value.get());
			}
		});
		registerCustomEditor(Timestamp.class, new CustomPropertyEditor() {
			@Override
			public Object getValue() {
				ValueTransformer<?> t = TransformerRegistry
						.getValueTransformer(Timestamp.class);
				return t.convert(this.value.get());
			}
		});

	}

	/**
	 * Replaces any editor already mapped to the class. Editors are copied into each new wrapper,
	 * so a registration takes effect on fromMapInner calls that start afterwards.
	 */
	public static void registerCustomEditor(Class<?> clazz, PropertyEditor editor) {
		customEditors.put(clazz, editor);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Map<?, ?> toMapInner(Object obj) {
		BeanWrapperImpl bean = new BeanWrapperImpl(obj);
		PropertyDescriptor[] desc = bean.getPropertyDescriptors();

		Map<Object, Object> dataMap = new HashMap<Object, Object>(desc.length);
		try {
			for (int i = 0; i < desc.length; i++) {

				String name = desc[i].getName();
				// Requiring both accessors matches the filter in fromMapInner, so a round trip
				// covers the same properties.
				if (bean.isWritableProperty(name)
						&& bean.isReadableProperty(name)) {
					Object object = bean.getPropertyValue(name);
					// Null values are left out, so fromMapInner finds no key for them and leaves
					// the target property unchanged.
					if (object != null) {
						String convertedName = NameUtils
								.getConvertedName(name);
						dataMap.put(convertedName, object);
					}
				}

			}

			return dataMap;
		} catch (Exception e1) {
			throw new PeRuntimeException("pe.core.util.bean2map_fail", e1);
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected <T> T fromMapInner(Map<?, ?> map, Class<T> clazz, T object) {

		// With no target given, BeanWrapperImpl(clazz) instantiates the class itself, which needs
		// an accessible no-arg constructor.
		BeanWrapper bw = object == null ? new BeanWrapperImpl(clazz) : new BeanWrapperImpl(object);
		// Editors are registered on each new wrapper; the wrapper only uses them when it converts
		// a value whose type does not already match the property.
		for (Map.Entry<Class<?>, PropertyEditor> en : customEditors.entrySet()) {
			bw.registerCustomEditor(en.getKey(), en.getValue());
		}

		PropertyDescriptor[] props = bw.getPropertyDescriptors();
		for (PropertyDescriptor pd : props) {
			String name = pd.getName();
			if (bw.isWritableProperty(name) && bw.isReadableProperty(name)) {
				Object value = map.get(NameUtils.getConvertedName(name));

				if (value == null) {
					continue;
				}
				Class propertyType = pd.getPropertyType();
				// A value that is already of the exact enum class is set as is. Otherwise its
				// string form must be a constant name: for example "ACTIVE" becomes the ACTIVE
				// constant, an unknown name makes Enum.valueOf throw IllegalArgumentException, and
				// an empty string leaves the property untouched.
				if (Enum.class.isAssignableFrom(propertyType)) {
					if (value.getClass() == propertyType) {
						bw.setPropertyValue(name, value);
					} else {
						String enumValue = String.valueOf(value);
						if (enumValue.length() > 0) {
							Enum v = Enum.valueOf(propertyType, enumValue);
							bw.setPropertyValue(name, v);
						}
					}
				} else {
					bw.setPropertyValue(name, value);
				}
			}
		}
		// Returns either the passed object, now modified, or the newly created instance.
		return (T) bw.getWrappedInstance();
	}

}
