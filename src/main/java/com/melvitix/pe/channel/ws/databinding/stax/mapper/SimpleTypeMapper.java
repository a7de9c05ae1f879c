/*
 * Maps one simple-typed XML element or attribute, named by a QName, to a Java class. Incoming
 * values are converted to that class with Converters, and outgoing values are converted to String.
 * read takes the element text or attribute value, trims it and converts it, and write emits either
 * an element or an attribute depending on the element flag.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import com.melvitix.pe.validation.convert.Converters;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SimpleTypeMapper implements TypeMapper {
	
	private QName qname;
	private boolean element;
	private Class<?> clazz;
	
	public SimpleTypeMapper(Class<?> clazz, QName qname, boolean element) {
		this.clazz = clazz;
		this.qname = qname;
		this.element = element;
	}

	public Class<?> getType() {
		return clazz;
	}
	
	public boolean isElement() {
		return element;
	}

	public QName getQName() {
		return qname;
	}

	//TODO null => 以后需要考虑默认值问题
	public Object valueToType(Object value) {
		if (value==null) return null;
		// A value that is already of the class is returned as is, without a copy.
		if (!clazz.isInstance(value)) {
			return Converters.convert(clazz, value);
		}

		return value;
	}

	//TODO null => 以后需要考虑默认值问题
	public Object typeToValue(Object bean) {
		if (bean==null) return null;
		// The outbound form is a String whatever clazz is.
		if (!String.class.isInstance(bean)) {
			return Converters.convert(String.class, bean);
		}
		
		return bean;
	}
	
	  //////// 数据读取操作 ////////
    /**
     * 读取数据为对象。
     */
	public Object read(XMLStreamReader reader) throws XMLStreamException {
		String value = null;
		if (element) {
			// When the next start tag is a different element, the method returns null with the
			// reader still on that tag, so the next mapper can read it. toStartTag throws if the
			// document ends first.
			if (!StaxHelper.toStartTag(reader, qname)) return null;
			// getElementText leaves the reader on this element's END_ELEMENT, so toEndTag matches
			// at once without advancing further.
			value = reader.getElementText();
			StaxHelper.toEndTag(reader, qname);
		} else {
			// The reader must be positioned on the owning element's START_ELEMENT for the
			// attribute to be found.
			value =reader.getAttributeValue(qname.getNamespaceURI(),
					qname.getLocalPart());
		}

		//读取并转换value为指定类型
		if (value == null || (value=value.trim()).length()==0) {
			// Empty or whitespace-only text counts as absent. Example: "  42 " is trimmed to "42"
			// and then converted.
			return null;
		}
		
		return valueToType(value);
	}

    /**
     * 写出对象为XML数据包。
     */
	public void write(Object bean, XMLStreamWriter writer)
			throws XMLStreamException {
		if (bean == null) return;
		
		String str = (String)typeToValue(bean);
		if (element) {
			writer.writeStartElement(qname.getNamespaceURI(), qname.getLocalPart());
			writer.writeCharacters(str);
			writer.writeEndElement();
		} else if (qname.getNamespaceURI().length() == 0) {
			// An unqualified attribute has no prefix to bind, and a writer that does not repair
			// namespaces rejects the empty namespace URI.
			writer.writeAttribute(qname.getLocalPart(), str);
		} else {
			writer.writeAttribute(qname.getNamespaceURI(), qname.getLocalPart(), str);
		}
	}
}
