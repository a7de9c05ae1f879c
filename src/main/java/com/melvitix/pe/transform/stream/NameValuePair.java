package com.melvitix.pe.transform.stream;

/**
 * A parsed value together with the key it goes under in the enclosing map (a tag read from the
 * message, an XML name attribute and the like).
 */
public class NameValuePair {
	private Object name;
	private Object value;

	public NameValuePair(Object name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
