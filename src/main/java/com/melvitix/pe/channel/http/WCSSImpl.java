/*
 * Holds a style-sheet id and an external flag, both set in the constructor with no setters.
 * toString prints both values.
 */
package com.melvitix.pe.channel.http;

public class WCSSImpl implements WCSS{

	private String cssId;

	private boolean external;

	public WCSSImpl(String cssId, boolean external) {
		this.cssId = cssId;
		this.external = external;
	}

	/**
	 * @return Returns the cssId.
	 */
	public String getCSSId() {
		return cssId;
	}


	/**
	 * @return Returns the external.
	 */
	public boolean isExternal() {
		return external;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		return new StringBuffer("WCSSImpl, cssId: ").append(cssId)
				.append(" external: ").append(external).toString();
	}
}
