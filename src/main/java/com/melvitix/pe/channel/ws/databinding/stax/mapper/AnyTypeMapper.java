package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * An element of type xs:anyType. Its content is read by the type its xsi:type attribute names
 * (a built-in type or one of the schema collection), else as text; a value is written as text with
 * the xsi:type of its built-in type, or by the schema type the Mapping gives for its class.
 */
class AnyTypeMapper implements TypeMapper {

	private static final QName XSI_TYPE = new QName(
			XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");

	private final MapperFactory factory;
	private final boolean wrapped;
	private final ContextPath path;
	private final QName qname;

	public AnyTypeMapper(MapperFactory factory, boolean wrapped, ContextPath path, QName qname) {
		this.factory = factory;
		this.wrapped = wrapped;
		this.path = new ContextPath(path);
		this.qname = qname;
	}

	public boolean isElement() {
		return true;
	}

	public QName getQName() {
		return qname;
	}

	public Class<?> getType() {
		return Object.class;
	}

	public Object valueToType(Object value) {
		return value;
	}

	public Object typeToValue(Object bean) {
		return bean;
	}

	public Object read(XMLStreamReader reader) throws XMLStreamException {
		if (!StaxHelper.toStartTag(reader, qname))
			return null;
		String xsiType = reader.getAttributeValue(XSI_TYPE.getNamespaceURI(), XSI_TYPE.getLocalPart());
		TypeMapper mapper = null;
		if (xsiType != null)
			mapper = typeMapper(toQName(reader, xsiType.trim()));
		if (mapper == null)
			mapper = new SimpleTypeMapper(String.class, qname, true);
		return mapper.read(reader);
	}

	private static QName toQName(XMLStreamReader reader, String name) {
		int colon = name.indexOf(':');
		String prefix = colon < 0 ? "" : name.substring(0, colon);
		String uri = reader.getNamespaceURI(prefix);
		return new QName(uri == null ? "" : uri, name.substring(colon + 1));
	}

	private TypeMapper typeMapper(QName type) {
		if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespaceURI())) {
			Class<?> clazz = MapperFactory.builtInTypeToJavaType(type.getLocalPart());
			return clazz == null ? null : new SimpleTypeMapper(clazz, qname, true);
		}
		XmlSchemaType schemaType = factory.schemaCollection.getTypeByQName(type);
		if (schemaType == null)
			throw new IllegalArgumentException("Unknown xsi:type " + type + " of " + qname);
		return factory.createTypeMapper(schemaType, wrapped, new ContextPath(path), qname, true);
	}

	public void write(Object bean, XMLStreamWriter writer) throws XMLStreamException {
		if (bean == null)
			return;
		if (bean instanceof Map) {
			XmlSchemaType schemaType = factory.mapping.getSchemaForType(bean.getClass());
			factory.createTypeMapper(schemaType, wrapped, new ContextPath(path), qname, true).write(bean, writer);
			return;
		}
		String type = null;
		try {
			type = MapperFactory.javaTypeToBuiltInType(bean.getClass()).getLocalPart();
		} catch (IllegalArgumentException e) {
			// not a built-in type: written as text without xsi:type
		}
		String text = (String) new SimpleTypeMapper(bean.getClass(), qname, true).typeToValue(bean);
		writer.writeStartElement(qname.getNamespaceURI(), qname.getLocalPart());
		if (type != null) {
			writer.writeNamespace("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
			writer.writeNamespace("xs", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			writer.writeAttribute("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type", "xs:" + type);
		}
		writer.writeCharacters(text);
		writer.writeEndElement();
	}
}
