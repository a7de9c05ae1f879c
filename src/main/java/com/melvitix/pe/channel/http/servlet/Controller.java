/*
 * Handles an HTTP request and response for a given locale and returns a result object, reporting
 * failure through PeException.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.core.PeException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Controller {
	public Object process(HttpServletRequest request, HttpServletResponse response, Locale locale)
		throws PeException;
}
