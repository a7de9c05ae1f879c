/*
 * Writes a throwable to a byte stream and rebuilds it, handing each nested value (message, cause,
 * byte blocks, property values) to the parent element. The record starts with a length-prefixed
 * ISO-8859-1 class name and then a mode byte. 'J' is used when the class lacks a public (String,
 * Throwable) constructor, and carries the whole object Java-serialized. 'N' carries the message,
 * the cause, the serialized stack trace, then bean properties closed by an end marker. Property
 * tables are built by reflection on first use and cached per class in a static map that format and
 * parse both use, so parse looks names up in the same table format wrote from.
 */
package com.melvitix.pe.transform.stream.extern;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * @see com.melvitix.pe.transform.stream.extern.ExternBean Note: when fullName of
 *      bean has changed, deserialization of this bean will failed
 * @see com.melvitix.pe.transform.stream.extern.ExternTimeZone
 */
public class ExternThrowable extends TransformerElement implements Format2Extern {
	private CounterUtil lengthCoder = new CounterUtil();
	/**
	 * parse reads this back as a property name of length 1, "$", and its leading '$' ends the
	 * property loop.
	 */
	private static final byte endMarker[] = new byte[] { 1, '$' };

	/**
	 * Maps a runtime class to its name-to-BeanProps table; it is filled lazily by format and parse
	 * alike and shared by all instances.
	 */
	private static Map beanPropsCache = new ConcurrentReaderHashMap();

	public ExternThrowable() {
		lengthCoder.setWidth(2);
	}

	public Object format(Object in, Map context) throws TransformException {
		// Only the stream form below is supported; this map-based form always throws.
		throw new PeRuntimeException("unsupported_method");
	}

	public void format(Object in, OutputStream out) throws TransformException {
		try {
			// writeName
			byte[] classNameBytes = in.getClass().getName().getBytes("8859_1");
			// A single length byte, which parse reads back first to size the name buffer.
			out.write(classNameBytes.length);
			out.write(classNameBytes);

			// judge if use serialization
			try {
				// Only the constructor's existence matters here, because parse calls it with the
				// decoded message and cause; without it the whole object falls back to Java
				// serialization.
				in.getClass().getConstructor(new Class[] { String.class, Throwable.class });
			} catch (NoSuchMethodException e) {
				out.write('J');
				// serialize the whole throwable
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(in);
				oos.flush();
				byte[] bytes = baos.toByteArray();

				((Format2Extern) getParent()).format(bytes, out);
				// A 'J' record ends here, with no properties and no end marker.
				return;
			}
			out.write('N');
			((Format2Extern) getParent()).format(((Throwable) in)
					.getMessage(), out);
			((Format2Extern) getParent()).format(((Throwable) in)
					.getCause(), out);
			// write stack trace here
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The stack trace goes out as a serialized StackTraceElement array inside a byte
			// block, which is why check drops the stackTrace property from the bean area.
			oos.writeObject(((Throwable) in).getStackTrace());
			oos.flush();
			byte[] bytes = baos.toByteArray();
			((Format2Extern) getParent()).format(bytes, out);
			// end write stack trace

			// bean area
			Map beanPropsMap = (Map) beanPropsCache.get(in.getClass());
			if (beanPropsMap == null) {
				BeanWrapper wrapper = new BeanWrapperImpl(in);
				beanPropsMap = new HashMap();
				PropertyDescriptor[] props = wrapper.getPropertyDescriptors();
				for (int i = 0; i < props.length; i++) {
					String propName = props[i].getName();
					Method getMethod = props[i].getReadMethod();
					Method setMethod = props[i].getWriteMethod();
					// Only read-write properties are kept, since parse must be able to set each
					// one back.
					if (setMethod == null || getMethod == null || !check(propName))
						continue;
					beanPropsMap.put(propName, new BeanProps(propName, getMethod, setMethod));
				}
				beanPropsCache.put(in.getClass(), beanPropsMap);
			}

			for (Iterator it = beanPropsMap.values().iterator(); it.hasNext();) {
				((BeanProps) it.next()).format((Format2Extern) getParent(), out, in);
			}
			// Ends the property list; properties whose value was null were skipped, so parse
			// leaves them as the constructor set them.
			out.write(endMarker);
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
	}

	/**
	 * Protected so subclasses can drop more properties; format and parse both filter through it,
	 * which keeps their tables aligned.
	 */
	protected boolean check(String prop) {
		if (prop.equals("stackTrace"))
			return false;
		return true;
	}

	public Object parse(Object in, Map context) throws TransformException {
		try {
			// read class name
			int classNameLength = ((InputStream) in).read();
			byte[] classNameBytes = new byte[classNameLength];
			IOUtils.readFull((InputStream) in, classNameBytes);
			String className = new String(classNameBytes, "8859_1");

			// check if use serialization
			int id = AliasProcessor.register(new Object());
			// The mode byte written by format selects the branch.
			if ((char) ((InputStream) in).read() == 'J') {
				byte[] bytes = (byte[]) ((TransformerElement) getParent()).parse((InputStream) in, context);
				Object result;
				try {
					result = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
				} catch (Exception e) {
					// Data that cannot be deserialized here yields null instead of an error, and
					// that null is what gets registered under the reserved id.
					log.warn("JVM incompatiable,can't deserialization for:" + className);
					result = null;
				}
				AliasProcessor.replaceRegister(id, result);
				return result;
			}
			// The class must load by name and still have the (String, Throwable) constructor;
			// otherwise the exception is wrapped as a TransformException.
			Class clz = Class.forName(className);
			Constructor constructor = clz.getConstructor(new Class[] { String.class,
					Throwable.class });

			// Message and cause are read in the order format wrote them, before the stack-trace
			// block.
			String message = (String) ((TransformerElement) getParent()).parse((InputStream) in, context);
			Throwable cause = (Throwable) ((TransformerElement) getParent()).parse((InputStream) in, context);
			Throwable throwable = (Throwable) constructor
					.newInstance(new Object[] { message, cause });

			AliasProcessor.replaceRegister(id, throwable);

			// read stacktrace here
			byte[] bytes2 = (byte[]) ((TransformerElement) getParent()).parse((InputStream) in, context);
			try {
				// If the trace cannot be deserialized, the throwable keeps the trace recorded when
				// its constructor ran here.
				throwable.setStackTrace((StackTraceElement[]) new ObjectInputStream(new ByteArrayInputStream(bytes2)).readObject());
			} catch (Exception e) {
				log.warn("JVM incompatiable,can't deserialization for:" + className);
			}
			// end read stack trace

			// bean area
			Map beanPropsMap = (Map) beanPropsCache.get(clz);
			if (beanPropsMap == null) {
				BeanWrapper wrapper = new BeanWrapperImpl(throwable);
				beanPropsMap = new HashMap();
				PropertyDescriptor[] props = wrapper.getPropertyDescriptors();
				for (int i = 0; i < props.length; i++) {
					String propName = props[i].getName();
					Method getMethod = props[i].getReadMethod();
					Method setMethod = props[i].getWriteMethod();
					if (setMethod == null || getMethod == null || !check(propName))
						continue;
					beanPropsMap.put(propName, new BeanProps(propName, getMethod, setMethod));
				}
				beanPropsCache.put(clz, beanPropsMap);
			}

			while (true) {
				// Each entry is a length byte, an ISO-8859-1 name and a parent-encoded value; the
				// end marker reads as length 1 with the name "$".
				byte[] propNameBytes = new byte[((InputStream) in).read()];
				IOUtils.readFull((InputStream) in, propNameBytes);
				String propName = new String(propNameBytes, "8859_1");
				if (propName.charAt(0) == '$')
					return throwable;
				Object propValue = ((TransformerElement) getParent()).parse((InputStream) in, context);
				((BeanProps) beanPropsMap.get(propName)).setProp(throwable, propValue);
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: ", e);
		}
	}

	/**
	 * Holds the accessor pair for one property together with its ready-made name header.
	 */
	private class BeanProps {
		private Method readMethod;
		private Method writeMethod;
		private String propName;
		private byte nameHeader[];

		BeanProps(String propName, Method readMethod, Method writeMethod)
				throws UnsupportedEncodingException {
			this.propName = propName;
			this.readMethod = readMethod;
			this.writeMethod = writeMethod;
			// Precomputes the header written before each value, so "code" gives
			// {4,'c','o','d','e'}; the length goes into one byte.
			byte[] bytes = propName.getBytes("8859_1");
			nameHeader = new byte[bytes.length + 1];
			nameHeader[0] = (byte) bytes.length;
			System.arraycopy(bytes, 0, nameHeader, 1, bytes.length);
		}

		void format(com.melvitix.pe.transform.stream.extern.Format2Extern parent,
				OutputStream out, Object target) throws IllegalArgumentException,
				IllegalAccessException, InvocationTargetException, IOException,
				TransformException {
			// The getter is called with no arguments; a null value writes nothing at all, so parse
			// never calls the setter for it.
			Object value = readMethod.invoke(target, null);
			if (value == null)
				return;
			out.write(nameHeader);
			parent.format(value, out);
		}

		void setProp(Object target, Object propValue) throws IllegalArgumentException,
				IllegalAccessException, InvocationTargetException {
			writeMethod.invoke(target, new Object[] { propValue });
		}
	}
}
