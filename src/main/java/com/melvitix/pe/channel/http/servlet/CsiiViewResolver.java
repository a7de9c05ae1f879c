/*
 * Looks up the CsiiView that renders a given view name.
 */
package com.melvitix.pe.channel.http.servlet;

public interface CsiiViewResolver {
	public CsiiView resolveView(String viewName);
}
