/*
 * Holds a stylesheet's id, path and content, all set once by the constructor; the CSSResource
 * getters expose the path and the content, while the id only appears in toString.
 */
package com.melvitix.pe.channel.http;

public class CSSResourceImpl implements CSSResource{
	
	private String cSSId;
	private String cSSPath;
	private String cSSContent;
	
	public CSSResourceImpl(String cSSId, String cSSPath, String cSSContent) {
		this.cSSId = cSSId;
		this.cSSPath = cSSPath;
		this.cSSContent = cSSContent;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.CSSResource#getCSSContent()
	 */
	public String getCSSContent() {
		return cSSContent;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.CSSResource#getCSSPath()
	 */
	public String getCSSPath() {
		return cSSPath;
	}

	public String toString() {
		// The content is left out, so the text stays short however large the stylesheet is.
		return new StringBuffer("CSSResourceImpl, css id: ").append(cSSId).append(" css path: ").append(cSSPath).toString();
	}

}
