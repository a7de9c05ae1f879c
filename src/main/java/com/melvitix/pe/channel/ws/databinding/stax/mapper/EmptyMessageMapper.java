package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.Collections;
import java.util.Map;

import javax.wsdl.Message;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The mapper of a message without parts: no params are read or written.
 */
class EmptyMessageMapper implements MessageMapper {

	public Message getMessage() {
		return null;
	}

	public TypeMapper getTypeMapper() {
		return null;
	}

	public boolean isWrapped() {
		return false;
	}

	public Map<String, TypeMapper> getTypeMappers() {
		return Collections.emptyMap();
	}

	public Object[] valueToParams(Object value) {
		return null;
	}

	public Object paramsToValue(Object[] params) {
		return null;
	}

	public Object[] readParams(XMLStreamReader reader) throws XMLStreamException {
		return new Object[0];
	}

	public void writeParams(Object[] params, XMLStreamWriter writer) throws XMLStreamException {
	}
}
