package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A repeated element (maxOccurs above 1): a List under the property name, one item per element.
 */
class ListPropertyMapper implements PropertyMapper {

	private final TypeMapper typeMapper;
	private final String propertyName;

	public ListPropertyMapper(TypeMapper typeMapper, String propertyName) {
		this.typeMapper = typeMapper;
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public TypeMapper getTypeMapper() {
		return typeMapper;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> toMap(Object bean) {
		if (!(bean instanceof Map))
			throw new IllegalArgumentException("require Map only");
		if (propertyName == null)
			throw new IllegalArgumentException("require a property name for list " + typeMapper.getQName());
		return (Map<String, Object>) bean;
	}

	private static Collection<?> items(Object value) {
		if (value instanceof Collection)
			return (Collection<?>) value;
		if (value instanceof Object[])
			return Arrays.asList((Object[]) value);
		List<Object> one = new ArrayList<Object>();
		one.add(value);
		return one;
	}

	public void setValue(Object destination, Object value) {
		Map<String, Object> map = toMap(destination);
		if (value == null)
			return;
		List<Object> list = new ArrayList<Object>();
		for (Object item : items(value))
			list.add(typeMapper.valueToType(item));
		map.put(propertyName, list);
	}

	public Object getValue(Object source) {
		Object value = toMap(source).get(propertyName);
		if (value == null)
			return null;
		List<Object> list = new ArrayList<Object>();
		for (Object item : items(value))
			list.add(typeMapper.typeToValue(item));
		return list;
	}

	/**
	 * Reads one element and appends it to the list.
	 */
	@SuppressWarnings("unchecked")
	public void readValue(Object destination, XMLStreamReader reader) throws XMLStreamException {
		Map<String, Object> map = toMap(destination);
		Object item = typeMapper.read(reader);
		if (item == null)
			return;
		List<Object> list = (List<Object>) map.get(propertyName);
		if (list == null) {
			list = new ArrayList<Object>();
			map.put(propertyName, list);
		}
		list.add(item);
	}

	public void writeValue(Object source, XMLStreamWriter writer) throws XMLStreamException {
		Object value = toMap(source).get(propertyName);
		if (value == null)
			return;
		for (Object item : items(value))
			typeMapper.write(item, writer);
	}
}
