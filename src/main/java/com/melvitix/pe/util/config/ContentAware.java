/*
 * Declares a readable and writable text content property for implementing types.
 */
package com.melvitix.pe.util.config;

public interface ContentAware {
	public String getContent();

	public void setContent(String content);
}
