/*
 * Decodes an enum constant or a generic bean from a stream into an EnumWrapper or BeanWrapper.
 * Each result is registered with AliasProcessor. A one-byte-length class name comes first. If that
 * class loads and is an Enum, one length-prefixed value follows. Otherwise a sequence of
 * name/value pairs is read until a name starting with '$' appears. Property values are decoded by
 * the parent element. Formatting is not supported in either direction.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <pre>
 * 功能： Enum类型和普通类的包装器
 * </pre>
 */
public class ExBeanWrapper extends TransformerElement implements Format2Extern {

	public Object format(Object data, Map context) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object data, OutputStream out) throws TransformException {
		throw new PeRuntimeException("unsupported_method");
	}

	protected boolean check(String name) {
		return true;
	}

	public Object parse(Object in, Map context) throws TransformException {
		try {
			// 读取type class长度
			int realLength = ((InputStream) in).read();
			byte[] tmpBytes = new byte[realLength];
			IOUtils.readFull((InputStream) in, tmpBytes);
			// The class name is decoded as ISO-8859-1, one char per byte, while property names and
			// enum values below use UTF-8.
			String className = new String(tmpBytes, "8859_1");
			Class clazz = null;
			
			// Any Throwable from class loading or the enum read is swallowed. Parsing then
			// continues as a bean with the remaining bytes.
			try {
				ClassLoader beanClassLoader = (ClassLoader) ExternUtil.beanClassLoader.get();
				if (beanClassLoader != null) {
					// Passing false loads the class without running its static initialisers.
					clazz = Class.forName(className, false, beanClassLoader);
				} else {
					clazz = Class.forName(className, false, ExBeanWrapper.class.getClassLoader());
				}
				
				// 判断是否为Enum类型
				if (Enum.class.isAssignableFrom(clazz)) {
					int eLength = ((InputStream) in).read();
					byte[] eBytes = new byte[eLength];
					IOUtils.readFull((InputStream) in, eBytes);
					String value = new String(eBytes, "UTF-8");
					// A leading '$' is dropped, so "$RED" becomes "RED".
					if (value.charAt(0) == '$') {
						value = value.substring(1);
					}
				
					EnumWrapper result = new EnumWrapper();
					result.setClassName(className);
					result.setValue(value);
					AliasProcessor.register(result);
					return result;
				}
			} catch (Throwable t) {

			}

			BeanWrapper object = null;
			for (;;) {
				// 读取属性名长度
				realLength = ((InputStream) in).read();
				// 读取属性名
				tmpBytes = new byte[realLength];
				IOUtils.readFull((InputStream) in, tmpBytes);
				String propName = new String(tmpBytes, "UTF-8");

				// A lone "$" ends the bean. With no properties read, it yields an empty
				// BeanWrapper. "$X" instead yields enum value X.
				if (propName.charAt(0) == '$') {
					if (propName.length() > 1) {
						EnumWrapper result = new EnumWrapper();
						result.setClassName(className);
						result.setValue(propName.substring(1));
						AliasProcessor.register(result);
						return result;
					} else {
						if (object == null) {
							object = new BeanWrapper();
							object.setClassName(className);
							AliasProcessor.register(object);
						}
						return object;
					}
				}

				// The bean is created lazily and registered before its first value is parsed.
				if (object == null) {
					object = new BeanWrapper();
					object.setClassName(className);
					AliasProcessor.register(object);
				}

				// parse属性值
				Object propValue = ((TransformerElement) getParent()).parse
						(((InputStream) in), context);
				object.setAttribute(propName, propValue);
			}

		} catch (Exception e) {
			log.error("parse error: ", e);
			throw new TransformException(getClass().getName() + ".parse_error: ", e);
		}
	}
}
