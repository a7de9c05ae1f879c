package com.melvitix.ext.xmls;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Objects to XML and back. An object is one element: {@code <null/>}, a simple value
 * ({@code <string>}, {@code <int>}, {@code <long>}, {@code <short>}, {@code <byte>},
 * {@code <double>}, {@code <float>}, {@code <boolean>}, {@code <decimal>}, {@code <integer>}),
 * {@code <bytes>} (base64), {@code <array>}, {@code <list>}, {@code <map>} of {@code <entry>} (key,
 * value), or a bean of a class that {@link XmlFormat} names: its alias, with one child per property
 * holding the value. Reading stops at the end of that element, so a stream may carry more after it.
 */
public abstract class XmlConvertor {

	private static final Map<String, Class<?>> SIMPLE = new LinkedHashMap<String, Class<?>>();
	static {
		SIMPLE.put("string", String.class);
		SIMPLE.put("int", Integer.class);
		SIMPLE.put("long", Long.class);
		SIMPLE.put("short", Short.class);
		SIMPLE.put("byte", Byte.class);
		SIMPLE.put("double", Double.class);
		SIMPLE.put("float", Float.class);
		SIMPLE.put("boolean", Boolean.class);
		SIMPLE.put("decimal", BigDecimal.class);
		SIMPLE.put("integer", BigInteger.class);
	}

	private XmlConvertor() {
	}

	public static void toXml(Object object, OutputStream out) throws IOException {
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			write(w, object);
			w.writeEndDocument();
			w.flush();
			out.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static Object fromXml(InputStream in) throws IOException {
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
			r.nextTag();
			return read(r);
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static byte[] toXmlArray(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		toXml(object, out);
		return out.toByteArray();
	}

	public static Object fromXmlArray(byte[] xml) throws IOException {
		return fromXml(new ByteArrayInputStream(xml));
	}

	/** The XML, gzipped. */
	public static byte[] toCompactXmlArray(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		toXml(object, zip);
		zip.close();
		return out.toByteArray();
	}

	public static Object fromCompactXmlArray(byte[] zipped) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
		try {
			return fromXml(in);
		} finally {
			in.close();
		}
	}

	/** The XML in base64. */
	public static String toBase64(Object object) throws IOException {
		return Base64.getEncoder().encodeToString(toXmlArray(object));
	}

	public static Object fromBase64(String text) throws IOException {
		return fromXmlArray(Base64.getDecoder().decode(text.trim()));
	}

	private static void write(XMLStreamWriter w, Object o) throws XMLStreamException {
		if (o == null) {
			w.writeEmptyElement("null");
			return;
		}
		for (Map.Entry<String, Class<?>> e : SIMPLE.entrySet()) {
			if (e.getValue() == o.getClass()) {
				w.writeStartElement(e.getKey());
				w.writeCharacters(o.toString());
				w.writeEndElement();
				return;
			}
		}
		if (o instanceof byte[]) {
			w.writeStartElement("bytes");
			w.writeCharacters(Base64.getEncoder().encodeToString((byte[]) o));
			w.writeEndElement();
		} else if (o instanceof Object[] || o instanceof List) {
			w.writeStartElement(o instanceof List ? "list" : "array");
			Iterator<?> it = o instanceof List ? ((List<?>) o).iterator() : java.util.Arrays.asList((Object[]) o).iterator();
			while (it.hasNext()) {
				write(w, it.next());
			}
			w.writeEndElement();
		} else if (o instanceof Map) {
			w.writeStartElement("map");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				w.writeStartElement("entry");
				write(w, e.getKey());
				write(w, e.getValue());
				w.writeEndElement();
			}
			w.writeEndElement();
		} else {
			XmlFormat format = XmlFormat.getInstance(o.getClass());
			if (format == null) {
				throw new IllegalArgumentException("no XML format for " + o.getClass().getName());
			}
			w.writeStartElement(format.getAlias());
			BeanWrapper bean = new BeanWrapperImpl(o);
			for (PropertyDescriptor p : bean.getPropertyDescriptors()) {
				if (p.getReadMethod() != null && p.getWriteMethod() != null) {
					w.writeStartElement(p.getName());
					write(w, bean.getPropertyValue(p.getName()));
					w.writeEndElement();
				}
			}
			w.writeEndElement();
		}
	}

	/** Reads the element the reader stands on, up to its end tag. */
	private static Object read(XMLStreamReader r) throws XMLStreamException {
		String name = r.getLocalName();
		Class<?> simple = SIMPLE.get(name);
		if (simple != null) {
			String text = r.getElementText();
			try {
				return simple == String.class ? text : simple.getConstructor(String.class).newInstance(text);
			} catch (Exception e) {
				throw new XMLStreamException("bad " + name + ": " + text, e);
			}
		} else if ("null".equals(name)) {
			r.nextTag();
			return null;
		} else if ("bytes".equals(name)) {
			return Base64.getDecoder().decode(r.getElementText().trim());
		} else if ("array".equals(name) || "list".equals(name)) {
			List<Object> list = new ArrayList<Object>();
			while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
				list.add(read(r));
			}
			return "list".equals(name) ? list : list.toArray();
		} else if ("map".equals(name)) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
				r.nextTag();
				Object key = read(r);
				r.nextTag();
				map.put(key, read(r));
				r.nextTag();
			}
			return map;
		}
		XmlFormat format = XmlFormat.getInstance(name);
		if (format == null) {
			throw new XMLStreamException("no XML format for element " + name);
		}
		BeanWrapper bean = new BeanWrapperImpl(format.getType());
		while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
			String property = r.getLocalName();
			r.nextTag();
			bean.setPropertyValue(property, read(r));
			r.nextTag();
		}
		return bean.getWrappedInstance();
	}
}
