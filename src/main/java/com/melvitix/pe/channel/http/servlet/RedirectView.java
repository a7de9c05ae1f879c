/*
 * Renders by applying the cacheSeconds settings and then sending an HTTP redirect to the path that
 * the parent URL view prepares from the view name.
 */
package com.melvitix.pe.channel.http.servlet;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 采用页面重定向机制的View实现。
 */
public class RedirectView extends AbstractUrlView {
	/**
	 * <p>
	 * 使用Response对象重定向到viewName。
	 * </p>
	 */
	public void render(String viewName, Object model, Locale locale,
			HttpServletRequest request, HttpServletResponse response) {
		applyCacheSeconds(response, cacheSeconds);
		String redirectPath = prepareForRendering(viewName, model, locale,
				request, response);
		try {
			response.sendRedirect(redirectPath);
		} catch (IOException e) {
			// A failed redirect is only logged, and render returns normally.
			log.error("render", e);
		}
	}
}
