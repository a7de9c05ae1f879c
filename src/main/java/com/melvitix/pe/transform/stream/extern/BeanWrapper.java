package com.melvitix.pe.transform.stream.extern;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands for a bean whose class can't be loaded where the externalised data is parsed: it keeps
 * the class name and the parsed property values by name.
 */
public class BeanWrapper {
	private String className;
	private Map attributes = new LinkedHashMap();

	public void setClassName(String className) {
		this.className = className;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public String toString() {
		return className + attributes;
	}
}
