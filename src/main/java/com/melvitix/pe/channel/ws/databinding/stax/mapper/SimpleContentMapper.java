package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The text of a complex element with simple content, converted by the mapper of its simple base
 * type. It is no element of its own: the complex element's mapper reads it on its start tag after
 * the attributes, which leaves the reader on the end tag, and writes it after the attributes.
 */
class SimpleContentMapper implements TypeMapper {

	private final TypeMapper baseMapper;

	public SimpleContentMapper(TypeMapper baseMapper) {
		this.baseMapper = baseMapper;
	}

	public boolean isElement() {
		return false;
	}

	public QName getQName() {
		return baseMapper.getQName();
	}

	public Class<?> getType() {
		return baseMapper.getType();
	}

	public Object valueToType(Object value) {
		return baseMapper.valueToType(value);
	}

	public Object typeToValue(Object bean) {
		return baseMapper.typeToValue(bean);
	}

	/**
	 * Blank text counts as absent, as in SimpleTypeMapper.
	 */
	public Object read(XMLStreamReader reader) throws XMLStreamException {
		String value = reader.getElementText().trim();
		return value.length() == 0 ? null : valueToType(value);
	}

	public void write(Object bean, XMLStreamWriter writer) throws XMLStreamException {
		if (bean != null)
			writer.writeCharacters((String) typeToValue(bean));
	}
}
