package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.stream.NameValuePair;

/**
 * Builds a NameValuePair from the configured name and value objects, either of which may be null.
 */
public class NameValuePairResolver implements ElementResolver {

	private Object name;
	private Object value;

	/**
	 * @return 返回名称与值组成的NameValuePair
	 */
	public Object resolve() {

		// A new pair is built on every call.
		return new NameValuePair(name, value);
	}

	/**
	 * @return Returns the name.
	 */
	public Object getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(Object name) {
		this.name = name;
	}

	/**
	 * @return Returns the value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
