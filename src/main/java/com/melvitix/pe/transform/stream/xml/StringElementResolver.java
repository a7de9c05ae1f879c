package com.melvitix.pe.transform.stream.xml;

import com.melvitix.pe.util.config.ContentAware;

/**
 * Returns the element's text unchanged, without trimming.
 */
public class StringElementResolver implements ElementResolver, ContentAware {
	private String content;
	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.xml.ElementResolver#resolve()
	 */
	public Object resolve() {
		// Null content becomes an empty string, so callers never receive null.
		return content==null?"":content;
	}
	/**
	 * @return Returns the content.
	 */
	public String getContent() {
		return content;
	}
	/**
	 * @param content The content to set.
	 */
	public void setContent(String content) {
		this.content = content;
	}

}
