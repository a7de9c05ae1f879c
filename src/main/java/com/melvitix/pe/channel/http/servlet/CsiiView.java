/*
 * Renders a model for a locale and view name into the HTTP response, throwing no checked
 * exceptions.
 */
package com.melvitix.pe.channel.http.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CsiiView {
	void render(String viewName, Object model, Locale locale,
				HttpServletRequest request, HttpServletResponse response);
}
