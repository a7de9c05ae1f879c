package com.melvitix.pe.util.config;

/**
 * Holds the name, parent and text content shared by all config elements.
 */
public abstract class AbstractElement implements Element {
	private String name;
	private Element parent;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Element getParent() {
		return parent;
	}

	public void setParent( Element parent) {
		this.parent = parent;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * Reports no attributes unless a subclass overrides this.
	 */
	public String[] getAttributes() {
		return new String[0];
	}
}
