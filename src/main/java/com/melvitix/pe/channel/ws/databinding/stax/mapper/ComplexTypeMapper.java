package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps a complex element to a Map of the type's class (HashMap unless the Mapping names another):
 * attributes, child elements and the text of simple content become entries under their property
 * names.
 */
class ComplexTypeMapper implements TypeMapper {

	private final Map<String, PropertyMapper> mappers;
	private final Class<?> clazz;
	private final QName qname;

	public ComplexTypeMapper(Map<String, PropertyMapper> mappers, Class<?> clazz, QName qname) {
		this.mappers = mappers;
		this.clazz = clazz;
		this.qname = qname;
	}

	public boolean isElement() {
		return true;
	}

	public QName getQName() {
		return qname;
	}

	public Class<?> getType() {
		return clazz;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> newBean() {
		try {
			return (Map<String, Object>) clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + clazz.getName() + " for " + qname, e);
		}
	}

	/**
	 * A Map of external values becomes a new bean with each property converted to its type.
	 */
	public Object valueToType(Object value) {
		if (value == null)
			return null;
		if (!(value instanceof Map))
			throw new IllegalArgumentException("require Map for " + qname);
		Map<?, ?> values = (Map<?, ?>) value;
		Map<String, Object> bean = newBean();
		for (PropertyMapper mapper : mappers.values()) {
			String name = mapper.getPropertyName();
			mapper.setValue(bean, name == null ? values : values.get(name));
		}
		return bean;
	}

	/**
	 * The bean's properties in their external form, in a new HashMap.
	 */
	public Object typeToValue(Object bean) {
		if (bean == null)
			return null;
		Map<String, Object> values = new HashMap<String, Object>();
		for (PropertyMapper mapper : mappers.values()) {
			Object value = mapper.getValue(bean);
			if (value == null)
				continue;
			if (mapper.getPropertyName() == null)
				values.putAll((Map<String, Object>) value);
			else
				values.put(mapper.getPropertyName(), value);
		}
		return values;
	}

	/**
	 * Reads the element the reader is on (or the next one); returns null, consuming nothing, when
	 * the next element is another one. Child elements no property maps are skipped. The reader is
	 * left on the element's end tag.
	 */
	public Object read(XMLStreamReader reader) throws XMLStreamException {
		if (!StaxHelper.toStartTag(reader, qname))
			return null;
		Map<String, Object> bean = newBean();
		for (PropertyMapper mapper : mappers.values()) {
			if (!mapper.getTypeMapper().isElement())
				mapper.readValue(bean, reader);
		}
		// A simple content mapper has read the text up to the end tag; otherwise leave the start tag.
		if (reader.isStartElement())
			reader.next();
		// Each child is read up to its own end tag, so the first end tag met at this level is the
		// element's own, also where a child has the element's name.
		for (int code = reader.getEventType(); code != XMLStreamReader.END_ELEMENT; code = reader.next()) {
			if (code != XMLStreamReader.START_ELEMENT)
				continue;
			PropertyMapper mapper = findElementMapper(reader.getName());
			if (mapper != null)
				mapper.readValue(bean, reader);
			else
				skipElement(reader);
		}
		return bean;
	}

	private PropertyMapper findElementMapper(QName name) {
		for (PropertyMapper mapper : mappers.values()) {
			TypeMapper type = mapper.getTypeMapper();
			if (type.isElement() && name.equals(type.getQName()))
				return mapper;
		}
		return null;
	}

	private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
		int depth = 0;
		for (int code = reader.getEventType();; code = reader.next()) {
			if (code == XMLStreamReader.START_ELEMENT)
				depth++;
			else if (code == XMLStreamReader.END_ELEMENT && --depth == 0)
				return;
		}
	}

	/**
	 * Writes the element with its namespace declared, attributes first (and then the text of
	 * simple content), then the child elements in the order of the type.
	 */
	public void write(Object bean, XMLStreamWriter writer) throws XMLStreamException {
		if (bean == null)
			return;
		String ns = qname.getNamespaceURI();
		String prefix = writer.getPrefix(ns);
		if (prefix == null)
			prefix = "";
		String defaultNs = writer.getNamespaceContext().getNamespaceURI("");
		writer.writeStartElement(prefix, qname.getLocalPart(), ns);
		if (ns.length() > 0) {
			if (prefix.length() == 0)
				writer.writeDefaultNamespace(ns);
			else
				writer.writeNamespace(prefix, ns);
		} else if (defaultNs != null && defaultNs.length() > 0) {
			writer.writeDefaultNamespace("");
		}
		for (PropertyMapper mapper : mappers.values()) {
			if (!mapper.getTypeMapper().isElement())
				mapper.writeValue(bean, writer);
		}
		for (PropertyMapper mapper : mappers.values()) {
			if (mapper.getTypeMapper().isElement())
				mapper.writeValue(bean, writer);
		}
		writer.writeEndElement();
	}
}
