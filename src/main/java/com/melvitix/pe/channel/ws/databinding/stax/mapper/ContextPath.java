package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The element names from the message root down to the type being mapped; a path such as
 * "Order/item/@id" is the key of an alias (SimpleMapping.setAliases).
 */
public class ContextPath {

	public static final String SEPARATOR = "/";

	private final LinkedList<String> names = new LinkedList<String>();

	/**
	 * The complex type mappers being built along this path, by schema type and element name. Types
	 * are told apart as objects, since XmlSchemaObject.equals compares only source positions.
	 */
	final Map<XmlSchemaType, Map<QName, TypeMapper>> building = new IdentityHashMap<XmlSchemaType, Map<QName, TypeMapper>>();

	public ContextPath() {
	}

	/**
	 * A copy that later pushes and pops of the original do not change. It has no mappers being
	 * built.
	 */
	ContextPath(ContextPath path) {
		names.addAll(path.names);
	}

	public void push(String name) {
		names.addLast(name);
	}

	public void pop(String name) {
		String last = names.removeLast();
		if (!last.equals(name))
			throw new IllegalStateException("path " + getPath(last) + " popped as " + name);
	}

	/**
	 * The current path with the given name appended.
	 */
	public String getPath(String name) {
		StringBuilder path = new StringBuilder();
		for (String n : names)
			path.append(n).append(SEPARATOR);
		return path.append(name).toString();
	}
}
