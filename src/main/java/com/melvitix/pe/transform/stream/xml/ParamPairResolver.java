package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.transform.stream.NameValuePair;
import com.melvitix.pe.util.config.ContentAware;

/**
 * Builds a NameValuePair from the configured name and the element's text content.
 */
public class ParamPairResolver implements ElementResolver, ContentAware {
	private Object name;

	private String content;


	public ParamPairResolver() {
	}

	/**
	 * @return 返回名称与内容组成的NameValuePair
	 */
	public Object resolve() {

		// The content stays null if no text was set; a new pair is built on every call.
		return new NameValuePair(name, content);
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
	 * @return Returns the content.
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param value
	 *            The content to set.
	 */
	public void setContent(String value) {
		this.content = value;
	}
}
