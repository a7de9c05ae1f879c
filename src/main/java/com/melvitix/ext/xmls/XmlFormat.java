package com.melvitix.ext.xmls;

import java.util.HashMap;
import java.util.Map;

/**
 * The XML form of a bean class for {@link XmlConvertor}: the element name (alias) that stands for
 * the class; the bean's readable and writable properties are its child elements.
 */
public class XmlFormat {

	private static final Map<Class<?>, XmlFormat> BY_CLASS = new HashMap<Class<?>, XmlFormat>();
	private static final Map<String, XmlFormat> BY_ALIAS = new HashMap<String, XmlFormat>();

	private final Class<?> type;
	private final String alias;

	private XmlFormat(Class<?> type, String alias) {
		this.type = type;
		this.alias = alias;
	}

	/** The format of the class, or null while none is set. */
	public static synchronized XmlFormat getInstance(Class<?> type) {
		return BY_CLASS.get(type);
	}

	static synchronized XmlFormat getInstance(String alias) {
		return BY_ALIAS.get(alias);
	}

	/** Writes beans of the class as element {@code alias}, and reads that element back into one. */
	public static synchronized void setAlias(Class<?> type, String alias) {
		XmlFormat format = new XmlFormat(type, alias);
		BY_CLASS.put(type, format);
		BY_ALIAS.put(alias, format);
	}

	public Class<?> getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}
}
