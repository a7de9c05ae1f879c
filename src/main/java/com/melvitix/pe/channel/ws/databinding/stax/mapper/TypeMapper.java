/*
 * Contract shared by the mappers here: convert a value to and from the Java type given by getType,
 * and read or write it with StAX as the element or attribute named by getQName.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public interface TypeMapper {
	
	boolean isElement();
	
	QName getQName();
	
	Class<?> getType();
	
	Object valueToType(Object value);
	
	Object typeToValue(Object bean);
	
	Object read(XMLStreamReader reader) throws XMLStreamException;
	
	void write(Object bean, XMLStreamWriter writer) throws XMLStreamException;
}
